/*
 * Reads event data for the configured date range, keeps events that have a config id, and counts
 * query, click, add-to-cart, checkout and wishlist sinks per year, date, site, filters and config
 * id, plus summed click successes. The grouped result is cached because it feeds two outputs. A
 * snake_case copy is upserted into Mongo one row at a time, and a copy without month, day and date
 * columns is saved to outputPath. Spring Boot calls run once after binding the config properties,
 * and the Spark context lives only for that call.
 */
package com.eb.data.batch.writer

import com.eb.data.batch.Selectors._
import com.eb.data.batch.config.{DatabaseConfig, InputConfig, SparkConfig}
import com.eb.data.batch.io.df.DataFrame._
import com.eb.data.batch.Batch
import com.eb.data.io.dataset.DatasetUtil.ColumnUtil.{generateDateTimestampUDF, getLastItemUDF}
import com.eb.data.io.dataset.DatasetUtil.RowUtil.{camelToSnakeCase, getCounters, unwindFilters}
import com.eb.data.io.model.SinkConstants
import com.eb.data.io.schema.SchemaConstants._
import com.mongodb.client.MongoCollection
import com.mongodb.spark.MongoConnector
import org.apache.spark.SparkContext
import org.apache.spark.sql.functions.{col, count, from_unixtime, sum, to_date, year}
import org.apache.spark.sql.types.StringType
import org.apache.spark.sql.{Row, SparkSession}
import org.mongodb.scala.model.{UpdateOptions, Filters => MongoFilters}
import org.mongodb.scala.bson.collection.immutable.Document
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.boot.{ApplicationArguments, ApplicationRunner, SpringApplication}

import scala.beans.BeanProperty
import scala.collection.JavaConversions.mapAsJavaMap

/**
 * Spring Boot builds ConfigBatch with its injected configs and then invokes its run method.
 */
object ConfigBatchMainClass {

  def main(args: Array[String]) {
    SpringApplication.run(classOf[ConfigBatch], args: _*)
  }

}

object ConfigConstants {

  /**
   * Counter columns given to getCounters, both to drop rows before writing and to build the $set
   * part of each upsert.
   */
  val WriterCounters = List(
    QueryCountMongo,
    ClickCountMongo,
    WishlistCountMongo,
    Add2CartCountMongo,
    CheckoutCountMongo,
    SuccessCountMongo
  )

  val ConfigBatchAppName = "ConfigBatch"
}

/**
 * Mongo auto-configuration is excluded because connections are built from DatabaseConfig; the bean
 * properties are bound under the "config" prefix.
 */
@SpringBootApplication(exclude=Array(classOf[MongoAutoConfiguration]), scanBasePackages=Array("com.eb.data.batch.config"))
@ConfigurationProperties("config")
class ConfigBatch @Autowired()(@BeanProperty var sparkConfig: SparkConfig,
                               @BeanProperty var inputConfig: InputConfig,
                               @BeanProperty var databaseConfig: DatabaseConfig)
  extends Serializable with ApplicationRunner with Batch {

  @BeanProperty var appName: String = ConfigConstants.ConfigBatchAppName
  /**
   * Holds null until bound from properties, so outputPath and mongoCollection must be configured.
   */
  @BeanProperty var outputPath: String = _
  @BeanProperty var mongoCollection: String = _

  override def run(args: ApplicationArguments): Unit = {
    val sparkContext = new SparkContext(sparkConfig.getSparkConf(appName))
    val sparkSession = SparkSession.builder.config(sparkContext.getConf).getOrCreate

    import sparkSession.implicits._

    // Timestamp is in milliseconds and is divided by 1000 for from_unixtime, so 1500000000000
    // becomes 1500000000 seconds, which gives year "2017".
    val eventsDF = read(
      sparkSession,
      inputConfig.path,
      MmDdHhPartitioning,
      inputConfig.getStartDate,
      inputConfig.getEndDate
    ).filter(col(ConfigId).isNotNull)
      .withColumn(Yyyy,
        year(to_date(from_unixtime($"$Timestamp" / 1000))).cast(StringType))

    // aggregate by group
    val groupedDF = eventsDF.groupBy(
      Yyyy,
      MmDd,
      Mm,
      Dd,
      SiteId,
      FiltersLst,
      ConfigId
    ).agg(
      count(selectSink(SinkConstants.Query)).as(QueryCount),
      count(selectSink(SinkConstants.Click)).as(ClickCount),
      sum(selectSuccess(SinkConstants.Click)).as(SuccessCount),
      count(selectSink(SinkConstants.Add2Cart)).as(Add2CartCount),
      count(selectSink(SinkConstants.Checkout)).as(CheckoutCount),
      count(selectSink(SinkConstants.Wishlist)).as(WishlistCount)
    ).withColumn(Filters, getLastItemUDF(selectColumn(FiltersLst)))
      .withColumn(Date, generateDateTimestampUDF(
        selectColumn(Yyyy), selectColumn(Mm), selectColumn(Dd)))
      .cache

    // Columns are renamed before the drop, so the dropped names must match their snake_case form.
    val mongoDF = groupedDF.toDF(groupedDF.columns map camelToSnakeCase: _*)
      .drop(Yyyy, Mm, Dd, MmDd, Sink)
      .filter(row => getCounters(row, ConfigConstants.WriterCounters).nonEmpty)

    // Keeps Yyyy and MmDd, together with the camelCase counters, for the Parquet output.
    val parquetDF = groupedDF.drop(Mm, Dd, Date)

    val uri = databaseConfig.uri
    val ssmCredentialsPath = databaseConfig.credentialsPath
    val mongoPrefix = databaseConfig.mongodbPrefix
    // Extra connection options passed to generateInstanceDFs for every write config.
    val options = mapAsJavaMap(Map("ssl" -> databaseConfig.ssl.toString, MapMongoDbPrefixKey -> mongoPrefix))

    // save to mongo
    for ((writeConfig, writeData) <- generateInstanceDFs(mongoDF, mongoCollection, uri, ssmCredentialsPath, options)) {
      // Created on the driver and captured by the foreach closure, which runs on executors.
      val mongoConnector = MongoConnector(writeConfig.asOptions)
      writeData.rdd.foreach { item: Row =>
        // upsert one document per config id, date and filters
        mongoConnector.withCollectionDo(writeConfig, { collection: MongoCollection[Document] =>
          // Because $set overwrites the counters, rerunning the same date range replaces the
          // stored counts instead of adding to them. $setOnInsert writes the filter list and the
          // unwound filter fields only when the document is first created.
          collection.updateOne(
            MongoFilters.and(
              MongoFilters.eq(ConfigIdMongo, item.getAs[String](ConfigIdMongo)),
              MongoFilters.eq(Date, new java.sql.Date(item.getAs[java.util.Date](Date).getTime)),
              MongoFilters.eq(Filters, item.getAs[String](Filters))
            ),
            Document(
              "$setOnInsert" -> (
                Document(FiltersLstMongo -> item.getAs[Seq[String]](FiltersLstMongo)) ++
                  unwindFilters(item.getAs[String](Filters))
                ),
              "$set" -> getCounters(item, ConfigConstants.WriterCounters)
            ),
            UpdateOptions().upsert(true)
          )
        })
      }
    }

    // Runs only after every Mongo write loop has finished.
    parquetDF.save(outputPath)

    sparkContext.stop
  }
}
