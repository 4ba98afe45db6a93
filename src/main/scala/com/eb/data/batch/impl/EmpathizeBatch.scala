/*
 * Counts query events over the configured date range for each combination of site, year,
 * month-day, normalized query and filters, and writes one row per combination. The main object
 * starts Spring, which calls run with the bound configuration. run creates its own SparkContext
 * and session, reads the events, keys each query event by its pivot values and counts each group.
 * It then saves the result to outputPath and stops the context.
 */
package com.eb.data.batch.impl

import com.eb.data.batch.Batch
import com.eb.data.batch.config.{InputConfig, SparkConfig}
import com.eb.data.batch.io.df.DataFrame.DataFrameMethods
import com.eb.data.io.model.EventConstants._
import com.eb.data.io.schema.SchemaConstants
import com.eb.data.io.schema.Schemas
import org.apache.spark.SparkContext
import org.apache.spark.sql.functions.{from_unixtime, to_date, year}
import org.apache.spark.sql.types.StringType
import org.apache.spark.sql.{Row, SparkSession}
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.boot.{ApplicationArguments, ApplicationRunner, SpringApplication}

import scala.beans.BeanProperty

object EmpathizeBatchMainClass{
  def main(args: Array[String]): Unit = {
    SpringApplication.run(classOf[EmpathizeBatch], args: _*)
  }
}

object EmpathizeConstants{
  val EmpathizeBatchAppName = "EmpathizeBatch"
}
import com.eb.data.batch.impl.EmpathizeConstants._

@SpringBootApplication(exclude = Array(classOf[MongoAutoConfiguration]), scanBasePackages = Array("com.eb.data.batch.config"))
@ConfigurationProperties("empathize")
class EmpathizeBatch @Autowired()(@BeanProperty var sparkConfig: SparkConfig, @BeanProperty var inputConfig: InputConfig) extends Serializable with ApplicationRunner with Batch {
  /**
   * Spark application name passed to the Spark configuration; defaults to the constant unless
   * configuration under the empathize prefix sets it.
   */
  @BeanProperty var appName: String = EmpathizeBatchAppName
  /**
   * Target for save; stays null unless configuration supplies it.
   */
  @BeanProperty var outputPath: String = _

  override def run(args: ApplicationArguments): Unit = {
    val sparkContext = new SparkContext(sparkConfig.getSparkConf(appName))
    // The session is built from the context's own conf, so getOrCreate runs on the settings
    // created above.
    val sparkSession = SparkSession.builder.config(sparkContext.getConf).getOrCreate
    import sparkSession.implicits._

    // (map column or null, field): null means the field is a top-level column
    val allPivots: List[(String, String)] = List((null, SiteId), (null, Yyyy), (null, MmDd), (Fields, QueryNormalized), (null, Filters))

    val eventsDS = read(
      sparkSession,
      inputConfig.path, MmDdHhPartitioning,
      inputConfig.getStartDate,
      inputConfig.getEndDate
    )

    // Timestamp is divided by 1000, so it is read as milliseconds; the year is cast to string so
    // the getAs[String] lookup below can read it.
    val topQueriesRDD = eventsDS.
      filter(isQuery).
      withColumn(SchemaConstants.Yyyy, year(to_date(from_unixtime($"${SchemaConstants.Timestamp}" / 1000))).cast(StringType)).
      rdd.
      groupBy {
        // The key is a Map of pivot name to value, so events sharing all five values fall into one
        // group.
        event =>
          allPivots.map { pivotCol =>
            pivotCol match {
              case (null, field) =>
                (field, event.getAs[String](field)) //when the field is of type String
              // Map apply throws when an event's Fields map lacks QueryNormalized, failing the
              // job.
              case (fieldMap , field) => (field, event.getAs[Map[String, String]](fieldMap)(field)) //when the field is of type Map
            }
          }.toMap
      }.map(x => (x._1, x._2.size)).
      map {
        // Values must follow the column order of topQueriesSchema; for example, three events with
        // identical pivots give one row ending in 3.
        row =>
          Row(
            row._1(Yyyy),
            row._1(MmDd),
            row._1(SiteId),
            row._1(Filters),
            row._1(QueryNormalized),
            row._2
          )
      }

    sparkSession.createDataFrame(topQueriesRDD, Schemas.topQueriesSchema).save(outputPath)
    // Stopped here because run created this context.
    sparkContext.stop
  }
}
