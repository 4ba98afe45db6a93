/*
 * Runs a Spark job from a Spring Boot runner that counts query events by origin and writes the
 * counts to parquet and MongoDB. Events for the configured date range are kept only when they have
 * extra fields and pass isQuery, and each is tagged with a year taken from its millisecond
 * timestamp. The events are grouped by date parts, site, filter list and origin, and each group's
 * count is stored under the query count column. One copy of the grouped data, without month, day
 * and date, is saved to outputPath. A snake_case copy of the data is upserted row by row into
 * mongoCollection for each write config that generateInstanceDFs returns.
 */
package com.eb.data.batch.impl

import java.sql.{Date => SqlDate}

import com.eb.data.batch.{Batch, Selectors}
import com.eb.data.batch.config.{DatabaseConfig, InputConfig, SparkConfig}
import com.eb.data.batch.Selectors.selectSink
import com.eb.data.batch.io.df.DataFrame._
import com.eb.data.io.dataset.DatasetUtil.ColumnUtil.{generateDateTimestampUDF, getLastItemUDF}
import com.eb.data.io.dataset.DatasetUtil.RowUtil.{camelToSnakeCase, getCounters, unwindFilters}
import com.eb.data.io.model.SinkConstants
import com.eb.data.io.schema.SchemaConstants._
import com.mongodb.client.MongoCollection
import com.mongodb.spark.MongoConnector
import org.apache.spark.SparkContext
import org.apache.spark.sql.functions.{col, count, from_unixtime, to_date, year}
import org.apache.spark.sql.types.StringType
import org.apache.spark.sql.{Dataset, Row, SparkSession}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.{Filters => MongoFilters, UpdateOptions}
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.boot.{ApplicationArguments, ApplicationRunner, SpringApplication}

import scala.beans.BeanProperty
import scala.collection.JavaConversions.mapAsJavaMap

/**
  * Main class
  */
object OriginBatchMainClass {

  /**
   * Spring builds the OriginBatch bean from the config package scan and the "origin" properties,
   * then calls its run method because it is an ApplicationRunner.
   */
  def main(args: Array[String]): Unit = {
    SpringApplication.run(classOf[OriginBatch], args: _*)
  }
}

/**
  * Origin related constants
  */
object OriginConstants {
  /**
   * These counter columns are the fields put under $set in Mongo, and they are also used to drop
   * rows that have no counters before writing.
   */
  val OriginWriterCounters: List[String] = QueryCountMongo :: Nil
  val OriginBatchAppName = "OriginBatch"
}

/**
  * Origin batch class - Calculates origin entity - Writes origin data to mongodb
  */
@SpringBootApplication(exclude = Array(classOf[MongoAutoConfiguration]), scanBasePackages = Array("com.eb.data.batch.config"))
@ConfigurationProperties("origin")
class OriginBatch @Autowired()(@BeanProperty var sparkConfig: SparkConfig,
                               @BeanProperty var inputConfig: InputConfig,
                               @BeanProperty var databaseConfig: DatabaseConfig) extends Serializable with ApplicationRunner with Batch {

  @BeanProperty var appName: String = OriginConstants.OriginBatchAppName
  /**
   * Bound from the "origin" properties; it is null until set, and run saves the parquet output
   * here.
   */
  @BeanProperty var outputPath: String = _
  /**
   * Bound from the "origin" properties and passed to generateInstanceDFs to choose the target
   * collection.
   */
  @BeanProperty var mongoCollection: String = _

  override def run(args: ApplicationArguments): Unit = {

    // A new SparkContext is made for each run, and the session reuses its conf; the context is
    // stopped at the end of run.
    val sparkContext: SparkContext = new SparkContext(sparkConfig.getSparkConf(appName))
    val sparkSession: SparkSession = SparkSession.builder.config(sparkContext.getConf).getOrCreate()

    import sparkSession.implicits._

    /**
      * Events Raw Dataset
      */
    val eventsDS: Dataset[Row] = read(sparkSession, inputConfig.path, MmDdHhPartitioning, inputConfig.getStartDate, inputConfig.getEndDate)
      .filter(col(ExtraFields).isNotNull)
      .withColumn(Yyyy, year(to_date(from_unixtime($"$Timestamp" / 1000))).cast(StringType))
      .filter(isQuery)

    /**
      * MongoDB configs
      */
    val uri: String = databaseConfig.uri
    val ssmCredentialsPath: String = databaseConfig.credentialsPath
    val mongoPrefix: String = databaseConfig.mongodbPrefix
    // The Scala map becomes a java.util.Map through the JavaConversions implicit imported above.
    val options: java.util.Map[String, String] = Map("ssl" -> databaseConfig.ssl.toString, MapMongoDbPrefixKey -> mongoPrefix)

    /**
      * Origin Dataset
      */
    val originDF = eventsDS
      .withColumn(Origin, col(ExtraFields).apply(Origin))
      .filter(col(Origin).isNotNull)
      .groupBy(Yyyy, MmDd, Mm, Dd, SiteId, FiltersLst, Origin)
      .agg(count(selectSink(SinkConstants.Query)).as(QueryCount))
      .withColumn(Filters, getLastItemUDF(Selectors.selectColumn(FiltersLst)))
      .withColumn(Date, generateDateTimestampUDF(Selectors.selectColumn(Yyyy), Selectors.selectColumn(Mm), Selectors.selectColumn(Dd)))

    /**
      * parquet data cleansing
      */
    val parquetDF = originDF
      .drop(Mm, Dd, Date)

    /**
      * mongoDF data cleansing
      */
    val mongoDF = originDF.toDF(originDF.columns.map(camelToSnakeCase): _*)
      .drop(Yyyy, Mm, Dd, MmDd, Sink)
      .filter((item: Row) => getCounters(item, OriginConstants.OriginWriterCounters).nonEmpty)
      .cache

    /**
      * Looping through database prefixes
      */
    generateInstanceDFs(mongoDF, mongoCollection, uri, ssmCredentialsPath, options).foreach {
      case (writeConfig, writeData) =>
        // A connector is built for each write config, so each pair writes through its own
        // connection settings.
        val mongoConnector = MongoConnector(writeConfig.asOptions)

        // This closure runs on the executors and sends one updateOne per row, so the writes are
        // not batched.
        writeData.rdd.foreach((item: Row) =>
          mongoConnector.withCollectionDo(writeConfig, { collection: MongoCollection[Document] =>
            // The update matches on origin, date and filters, and creates the document when none
            // matches; the filter list and unwound filters are set only on insert, while counters
            // are overwritten; for example, rerunning a range whose group counts 5 leaves 5, not
            // 10.
            collection.updateOne(
              MongoFilters.and(
                MongoFilters.eq(Origin, item.getAs(Origin)),
                MongoFilters.eq(Date, new SqlDate(item.getAs[java.util.Date](Date).getTime)),
                MongoFilters.eq(Filters, item.getAs(Filters))
              ),
              Document(
                "$setOnInsert" -> (Document(FiltersLstMongo -> item.getAs[Seq[String]](FiltersLstMongo)) ++ unwindFilters(item.getAs[String](Filters))),
                "$set" -> getCounters(item, OriginConstants.OriginWriterCounters)
              ),
              UpdateOptions().upsert(true)
            )
          }))
    }
    /**
      * Writing origin data to parquet
      */
    parquetDF
      .save(outputPath)

    // The context is stopped only after both the Mongo writes and the parquet save have finished.
    sparkContext.stop
  }
}
