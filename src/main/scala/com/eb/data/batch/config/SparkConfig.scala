/*
 * Builds a Spark configuration for a named application, with fixed output, metadata, shutdown and
 * S3 settings, and switches to an in-process master when the bound flag is set.
 */
package com.eb.data.batch.config

import com.eb.data.logging.LoggingConfiguration
import org.apache.spark.SparkConf
import org.springframework.boot.context.properties.{ConfigurationProperties, EnableConfigurationProperties}
import org.springframework.context.annotation.Configuration

import scala.beans.BeanProperty

@Configuration
@ConfigurationProperties("spark")
@EnableConfigurationProperties
class SparkConfig extends Serializable {
    /**
     * Bound from the "spark" property prefix; stays false when unset, so a cluster master is
     * expected by default.
     */
    @BeanProperty var useLocalMaster: Boolean = _

    def getSparkConf(appName: String): SparkConf = {
        val sparkConf = new SparkConf()
            .setAppName(appName)
            .set("mapreduce.fileoutputcommitter.algorithm.version", "2")
            .set("spark.sql.parquet.cacheMetadata", "false")
            .set("spark.streaming.stopGracefullyOnShutdown", "true")
            .set("fs.s3a.acl.default", "BucketOwnerFullControl")
            .set("spark.sql.sources.partitionOverwriteMode", "dynamic")

        // local[*] runs on all local cores, with the driver bound to localhost.
        if (useLocalMaster) {
            // SparkConf setters change this same instance, so ignoring the returned value still
            // applies the local settings.
            sparkConf
                .setMaster("local[*]")
                .set("spark.driver.host", "localhost")
        }

        // This runs on every call, not once per process.
        LoggingConfiguration.updateLog4jConfiguration()

        sparkConf
    }

}
