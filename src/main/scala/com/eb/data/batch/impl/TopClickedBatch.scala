/*
 * Runs a Spark batch job under Spring Boot that counts product clicks. Spring binds the
 * "top-clicked" properties and injects the Spark and input configs, then calls run. Run reads
 * partitioned events for the configured date range and keeps only clicks that carry a product id.
 * It adds a year column, the product id and the last filter, counts clicks per group, turns each
 * filter into pivots and saves the result to outputPath.
 */
package com.eb.data.batch.impl

import com.eb.data.batch.Batch
import com.eb.data.batch.config.{InputConfig, SparkConfig}
import com.eb.data.batch.io.df.DataFrame._
import com.eb.data.batch.Selectors.{selectColumn, selectFields}
import com.eb.data.io.dataset.DatasetUtil.ColumnUtil.{generatePivotsUDF, getLastItemUDF}
import com.eb.data.io.schema.SchemaConstants._
import org.apache.spark.SparkContext
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions.{count, from_unixtime, to_date, year}
import org.apache.spark.sql.types.{IntegerType, StringType}
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.boot.{ApplicationArguments, ApplicationRunner, SpringApplication}

import scala.beans.BeanProperty

object TopClickedBatchMainClass {

  def main(args: Array[String]): Unit = {
    // Spring builds the configured TopClickedBatch bean and then calls its run method.
    SpringApplication.run(classOf[TopClickedBatch], args: _*)
  }

}

object TopClickedConstants {
  val TopClickedBatchAppName = "TopClickedBatch"
}

@SpringBootApplication(exclude = Array(classOf[MongoAutoConfiguration]), scanBasePackages = Array("com.eb.data.batch.config"))
@ConfigurationProperties("top-clicked")
class TopClickedBatch @Autowired()(@BeanProperty var sparkConfig: SparkConfig, @BeanProperty var inputConfig: InputConfig) extends Serializable
  with ApplicationRunner with Batch {

  @BeanProperty var appName: String = TopClickedConstants.TopClickedBatchAppName
  /**
   * Stays null unless the "top-clicked" properties set it, and save then receives null.
   */
  @BeanProperty var outputPath: String = _

  override def run(args: ApplicationArguments): Unit = {
    // The session takes its settings from this context's conf, so both share one Spark
    // configuration.
    val sparkContext = new SparkContext(sparkConfig.getSparkConf(appName))
    val sparkSession = SparkSession.builder().config(sparkContext.getConf).getOrCreate()
    import sparkSession.implicits._

    // Timestamp is in milliseconds
    val eventsDF = read(sparkSession, inputConfig.path, MmDdHhPartitioning, inputConfig.getStartDate, inputConfig.getEndDate)
      .filter(isClick && hasProductId)
      .withColumn(Yyyy, year(to_date(from_unixtime($"$Timestamp" / 1000))).cast(StringType))
      .withColumn(ProductId, selectFields(ProductId))
      .withColumn(Filters, getLastItemUDF(selectColumn(FiltersLst)))

    // Three clicks on one product, on the same day and site with the same last filter, give one
    // row with ClickCount 3.
    val topClickedDF = eventsDF
      .groupBy(Yyyy, MmDd, SiteId, Filters, ProductId)
      .agg(count(ProductId).cast(IntegerType).as(ClickCount))
      .withColumn(Pivots, generatePivotsUDF()(selectColumn(Filters)))
      .drop(Filters)

    topClickedDF.save(outputPath)

    // The context is stopped only after save returns.
    sparkContext.stop()
  }

}
