/*
 * Spring Boot runner for a Spark batch that reads query events for a date range and counts
 * queries, identified queries, distinct identified users and distinct identified sessions per
 * year, month, day, site and filter. The grouped result is cached because two outputs are built
 * from it. One copy has its column names passed through camelToSnakeCase and is upserted row by
 * row into a Mongo collection, keyed by date and filter. The other copy is saved to outputPath.
 * The Spark context is stopped only after both writes finish.
 */
package com.eb.data.batch.impl

import scala.beans.BeanProperty
import scala.collection.JavaConversions.mapAsJavaMap
import com.eb.data.batch.config.{DatabaseConfig, InputConfig, SparkConfig}
import com.eb.data.io.model.EventParse.{SessionParam, UserParam}
import com.eb.data.io.schema.SchemaConstants._
import com.eb.data.batch.Selectors._
import com.eb.data.batch.io.df.DataFrame._
import com.eb.data.batch.Function._
import com.eb.data.batch.{Batch, BatchMainClass}
import com.eb.data.io.model.SinkConstants
import com.eb.data.io.dataset.DatasetUtil.ColumnUtil._
import com.eb.data.io.dataset.DatasetUtil.RowUtil._
import com.mongodb.spark.MongoConnector
import org.apache.spark.SparkContext
import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.functions.{explode, from_unixtime, to_date, year}
import org.apache.spark.sql.types.StringType
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.{Filters => MongoFilters, UpdateOptions}
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.{ApplicationArguments, ApplicationRunner, SpringApplication}
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration
import org.springframework.boot.context.properties.ConfigurationProperties

/**
 * Entry point that hands the arguments to Spring, which then calls run on the UserSessionBatch
 * runner.
 */
object UserSessionBatchMainClass extends BatchMainClass {
  def main(args: Array[String]) {
    SpringApplication.run(classOf[UserSessionBatch], args: _*)
  }
}

object UserSessionConstants {
  /**
   * This list both decides which rows are kept for Mongo and supplies the fields of each $set
   * document, so changing it affects both steps.
   */
  val userSessionWriterCounters = List(QueryCountMongo, QueryCountIdentifiedMongo, UniqueSessionCountMongo, UniqueUserCountMongo)
  val UserSessionBatchBatchAppName = "UserSessionBatch"
}

@SpringBootApplication(
  exclude = Array(classOf[MongoAutoConfiguration]),
  scanBasePackages = Array("com.eb.data.batch.config")
)
/**
 * Properties under the user-session prefix are bound to the bean properties below, such as
 * outputPath, mongoCollection and appName.
 */
@ConfigurationProperties("user-session")
class UserSessionBatch @Autowired()(
            @BeanProperty var sparkConfig: SparkConfig,
            @BeanProperty var inputConfig: InputConfig,
            @BeanProperty var databaseConfig: DatabaseConfig
          ) extends Serializable with ApplicationRunner with Batch {
  /**
   * This default applies unless a user-session property overrides it, and it names the Spark
   * application.
   */
  @BeanProperty var appName: String = UserSessionConstants.UserSessionBatchBatchAppName
  @BeanProperty var outputPath: String = _
  @BeanProperty var mongoCollection: String = _

  override def run(args: ApplicationArguments) {

    @transient val sparkContext = new SparkContext(sparkConfig.getSparkConf(appName))

    @transient val sparkSession = SparkSession.builder.config(sparkContext.getConf).getOrCreate()

    import sparkSession.implicits._

    // Only rows passing isQuery are kept. Timestamp is divided by 1000 because from_unixtime takes
    // seconds, so 5000 becomes 5 seconds, and the resulting year is cast to a string.
    val eventsDF = read(sparkSession, inputConfig.path, MmDdHhPartitioning, inputConfig.getStartDate, inputConfig.getEndDate)
      .filter(isQuery)
      .withColumn(Yyyy, year(to_date(from_unixtime($"$Timestamp" / 1000))).cast(StringType))

    // one row per entry of the filters list
    val explodedDf = eventsDF.withColumn(Filters, explode($"$FiltersLst"))

    // Filters is part of the grouping key, so an event with three filter entries adds to three
    // groups. Spark's explode emits no row for an empty or null list, so such events are not
    // counted.
    val groupedDf = explodedDf
      .groupBy(Yyyy, Mm, Dd, MmDd, SiteId, Filters)
      .agg(
        count(selectSink(SinkConstants.Query)) as QueryCount,
        count(selectIdentifiedUserSink(SinkConstants.Query)) as QueryCountIdentified,
        countDistinct(selectIdentifiedUserField(UserParam)) as UniqueUserCount,
        countDistinct(selectIdentifiedUserField(SessionParam)) as UniqueSessionCount
      )
      .withColumn(Date, generateDateTimestampUDF(selectColumn(Yyyy), selectColumn(Mm), selectColumn(Dd)))
      .cache()

    // Rows whose counter set from getCounters is empty are dropped, so they never produce an empty
    // $set update.
    val mongoDF = groupedDf
      .toDF(groupedDf.columns.map((str: String) => camelToSnakeCase(str)): _*)
      .drop(Yyyy, Mm, Dd, MmDd)
      .filter((item: Row) => getCounters(item, UserSessionConstants.userSessionWriterCounters).nonEmpty)

    // The Parquet copy keeps Yyyy and MmDd but drops Mm, Dd and Date.
    val parquetDF = groupedDf
      .drop(Mm, Dd, Date)

    val uri: String = databaseConfig.uri
    val ssmCredentialsPath: String = databaseConfig.credentialsPath
    val mongoPrefix: String = databaseConfig.mongodbPrefix
    val options: java.util.Map[String, String] = mapAsJavaMap(Map("ssl" -> databaseConfig.ssl.toString, MapMongoDbPrefixKey -> mongoPrefix))

    val instanceDFs = generateInstanceDFs(
      mongoDF, mongoCollection, uri, ssmCredentialsPath, options
    )
    // upsert the counters of each row, keyed by date and filter
    instanceDFs.foreach {
      // Each pair holds one write configuration and the rows to write with it.
      case (writeConfig, writeData) =>
        val mongoConnector = MongoConnector(writeConfig.asOptions)
        writeData.rdd
          .foreach(
            (item: Row) => {
              mongoConnector.withCollectionDo(
                writeConfig,
                (collection: com.mongodb.client.MongoCollection[Document]) => {
                  // The filter matches on Date, converted to java.sql.Date through its millisecond
                  // value, and on Filters. $set overwrites only the counter fields. With upsert, a
                  // missing document is inserted.
                  collection.updateOne(
                    MongoFilters.and(
                      MongoFilters.eq(Date, new java.sql.Date(item.getAs[java.util.Date](Date).getTime)),
                      MongoFilters.eq(Filters, item.getAs[AnyRef](Filters))
                    ),
                    Document("$set" -> getCounters(item, UserSessionConstants.userSessionWriterCounters)),
                    UpdateOptions().upsert(true)
                  )
                }
              )
            }
          )
    }

    // Because groupedDf is cached, this save reuses the aggregation already computed for the Mongo
    // writes.
    parquetDF.save(outputPath)
    sparkContext.stop()
  }
}
