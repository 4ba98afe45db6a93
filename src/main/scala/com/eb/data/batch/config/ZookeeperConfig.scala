/*
 * Binds properties under "zookeeper" and, after construction, starts a Curator client with
 * exponential-backoff retry plus a configuration service reading JSON configs under "/configs/v1".
 * This happens only when both the connection string and the namespace are non-empty.
 * getStatisticsServiceConfigs returns the configs of the "statistics" service, or an empty map if
 * the service never started. destroy stops the service and then closes the client.
 */
package com.eb.data.batch.config

import scala.beans.BeanProperty
import org.apache.curator.framework.{CuratorFramework, CuratorFrameworkFactory}
import org.apache.curator.retry.ExponentialBackoffRetry
import org.springframework.beans.factory.DisposableBean
import org.springframework.boot.context.properties.{ConfigurationProperties, EnableConfigurationProperties}
import es.colbenson.sb.config.impl.{CuratorConfigurationService, JsonConfigurationDAO}
import org.springframework.context.annotation.Configuration

import scala.collection.JavaConversions._

@Configuration
@ConfigurationProperties("zookeeper")
@EnableConfigurationProperties
class ZookeeperConfig extends Serializable with DisposableBean {
    @BeanProperty var connectionString: String = _
    @BeanProperty var namespace: String = _

    var curator: CuratorFramework = _
    var configService: CuratorConfigurationService = _

    val baseSleepTimeMs: Int = 100
    val maxRetries: Int = 10

    @javax.annotation.PostConstruct
    def init(): Unit = {
       // Skipping setup leaves both fields null, which getStatisticsServiceConfigs and destroy
       // treat as not configured.
       if(connectionString != null && namespace != null && !connectionString.isEmpty && !namespace.isEmpty) {
           curator = CuratorFrameworkFactory
               .builder()
               .retryPolicy(new ExponentialBackoffRetry(baseSleepTimeMs, maxRetries))
               .connectString(connectionString)
               .namespace(namespace)
               .build()
           curator.start()

           configService = new CuratorConfigurationService(new JsonConfigurationDAO(), curator, "/configs/v1")
           configService.startAsync().awaitRunning()
       }
    }

    @throws[Exception]
    override def destroy(): Unit = {
        if(configService != null) {
            configService.stopAsync
            configService.awaitTerminated
            // curator is closed only inside the configService check, since init sets both
            // together.
            if (curator != null)
                curator.close()
        }
    }

	def getStatisticsServiceConfigs(): Map[String, es.colbenson.sb.config.Configuration] = {
		configService match {
			// A null configService does not match this type pattern and falls through to the empty
			// map.
			case x: CuratorConfigurationService  =>  x.getServiceConfigs("statistics").toMap
			case _ => Map.empty
		}
	}

}
