/*
 * Runs as a Spring Boot application runner: it reads daily term-success records and click,
 * add-to-cart, checkout and wishlist sink events for the configured date range, then counts those
 * events per day, site, filters, canonical query and product. Only events whose query, filters
 * list and site appear in the term-success data are kept. The cached aggregate goes two ways: a
 * snake_case copy is upserted row by row into MongoDB, and a copy without month, day and date
 * columns is saved as Parquet. The Spark context is created when run starts and is stopped only
 * after both writes finish.
 */
package com.eb.data.batch.writer

import com.eb.data.batch.Selectors._
import com.eb.data.batch._
import com.eb.data.batch.config.{DatabaseConfig, InputConfig, SparkConfig}
import com.eb.data.batch.io.df.DataFrame._
import com.eb.data.io.dataset.{ModeFunction, DatasetUtil}
import com.eb.data.io.model.{EventConstants, SinkConstants}
import com.eb.data.io.schema.{SchemaConstants, Schemas}
import com.mongodb.client.MongoCollection
import com.mongodb.client.model.Filters
import com.mongodb.spark.MongoConnector
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.StringType
import org.apache.spark.sql.SparkSession
import org.apache.spark.SparkContext
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.UpdateOptions
import org.springframework.beans.factory.annotation.{Autowired, Value}
import org.springframework.boot.{ApplicationArguments, ApplicationRunner, SpringApplication}
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration
import org.springframework.boot.context.properties.ConfigurationProperties
import scala.collection.JavaConversions._

import scala.beans.BeanProperty

/**
 * Hands control to Spring, which builds RelatedBatch with its configs and then calls run.
 */
object RelatedBatchMainClass extends BatchMainClass {
  def main(args: Array[String]): Unit = {
    SpringApplication.run(classOf[RelatedBatch], args:_*)
  }
}

object RelatedConstants {
  /**
   * Counter column names that getCounters copies into the $set part of each Mongo upsert.
   */
  val RelatedWriterCounters = List(SchemaConstants.ClickCountMongo, SchemaConstants.Add2CartCountMongo, SchemaConstants.WishlistCountMongo, SchemaConstants.CheckoutCountMongo)
  val RelatedBatchBatchAppName = "RelatedBatch"
}

/**
 * Mongo auto-configuration is excluded; connections are made in run through MongoConnector from
 * each write config.
 */
@SpringBootApplication(exclude = Array(classOf[MongoAutoConfiguration]), scanBasePackages = Array("com.eb.data.batch.config"))
@ConfigurationProperties(prefix = "related")
class RelatedBatch @Autowired() (@BeanProperty var sparkConfig: SparkConfig, @BeanProperty var inputConfig: InputConfig, @BeanProperty var databaseConfig: DatabaseConfig) extends Serializable with ApplicationRunner with Batch {
  import RelatedConstants._
  import SchemaConstants.{Filters => _, _}

  /**
   * These fields are bound from properties under the related prefix; outputPath is the Parquet
   * target and mongoCollection is passed to generateInstanceDFs.
   */
  @BeanProperty var appName: String = RelatedBatchBatchAppName
  @BeanProperty var outputPath: String = _
  @BeanProperty var mongoCollection: String = _
  /**
   * Injected separately from the related prefix; it is the location of the daily term-success data
   * read first in run.
   */
  @Value("${term-success.output-path}")
  var termSuccessOutputPath: String = _

  @throws[InterruptedException]
  override def run(args: ApplicationArguments): Unit = {
    val sparkContext = new SparkContext(sparkConfig.getSparkConf(appName))
    val sparkSession = SparkSession.builder().config(sparkContext.getConf).getOrCreate()
    import DatasetUtil.ColumnUtil._
    import DatasetUtil.RowUtil._
    import sparkSession.implicits._
    // Registering by name only serves SQL expressions; the aggregation below calls the local mode
    // instance directly.
    sparkSession.udf.register("mode", new ModeFunction)

    //UDAF
    val mode = new ModeFunction

    val dailyTermSuccessDS = read(sparkSession, termSuccessOutputPath, MmDdPartitioning, inputConfig.getStartDate, inputConfig.getEndDate, Schemas.dailyTermSuccessSchema)
    // Timestamp is divided by 1000 because from_unixtime expects seconds, so the stored value is
    // taken as milliseconds.
    val sinkDS = read(sparkSession, inputConfig.path, MmDdHhPartitioning, inputConfig.getStartDate, inputConfig.getEndDate)
      .filter(isClick or isAdd2Cart or isCheckout or isWishlist)
      .withColumn(Yyyy, year(to_date(from_unixtime(col(Timestamp) / 1000))).cast(StringType))
      .withColumn(CanonicalQuery, GenerateCanonicalQueryUDF(selectFields(EventConstants.QueryNormalized)))
      .withColumn(EventConstants.ProductId, selectFields(EventConstants.ProductId))

    // A left-semi join keeps matching sink rows without adding term-success columns, and duplicate
    // term-success rows do not multiply events. count skips nulls, so each counter counts only
    // rows where that sink column is set. Cached because both writes reuse it.
    val baseDF = sinkDS
      .join(dailyTermSuccessDS, Seq(CanonicalQuery, FiltersLst, SiteId), "leftsemi")
      .groupBy(Yyyy, Mm, Dd, MmDd, SiteId, FiltersLst, CanonicalQuery, ProductId)
      .agg(
        Function.count(selectSink(SinkConstants.Click)).as(ClickCount),
        Function.count(selectSink(SinkConstants.Add2Cart)).as(Add2CartCount),
        Function.count(selectSink(SinkConstants.Checkout)).as(CheckoutCount),
        Function.count(selectSink(SinkConstants.Wishlist)).as(WishlistCount),
        mode(selectFields(EventConstants.Url)).as(EventConstants.Url),
        mode(selectFields(EventConstants.Title)).as(EventConstants.Title))
      .withColumn(EventConstants.Filters, getLastItemUDF(selectColumn(FiltersLst)))
      .withColumn(Date, generateDateTimestampUDF(selectColumn(Yyyy), selectColumn(Mm), selectColumn(Dd))).cache()

    // Snake_case names match the field names used in the upsert filters; Date is kept as part of
    // the upsert key.
    val mongoDF = baseDF.toDF(baseDF.columns.map(camelToSnakeCase): _*).drop(Yyyy, Mm, Dd, MmDd)
    val parquetDF = baseDF.drop(Mm, Dd, Date)

    //MONGO WRITE
    val uri = databaseConfig.uri
    val ssmCredentialsPath = databaseConfig.credentialsPath
    val mongoPrefix = databaseConfig.mongodbPrefix
    val options = mapAsJavaMap(Map(
      "ssl" -> databaseConfig.ssl.toString,
      MapMongoDbPrefixKey -> mongoPrefix))

    val instanceDFs = generateInstanceDFs(mongoDF, mongoCollection, uri, ssmCredentialsPath, options)
    instanceDFs.foreach { data => {
      val (writeConfig, writeData) = data
      val mongoConnector = MongoConnector(writeConfig.asOptions)
      // The body runs on executors, one updateOne per row, using the connector captured in the
      // closure.
      writeData.rdd.foreach(item => {
        mongoConnector.withCollectionDo(writeConfig, { collection: MongoCollection[Document] =>
          // The upsert keys on date, filters, canonical query and product id. $setOnInsert writes
          // the filter fields only when a document is created, while $set replaces the counters,
          // url and title, so re-running a day overwrites its counts instead of adding to them.
          collection.updateOne(Filters.and(
            Filters.eq(Date, new java.sql.Date(item.getAs[java.util.Date](Date).getTime)),
            Filters.eq(SchemaConstants.Filters, item.getAs(SchemaConstants.Filters)),
            Filters.eq(CanonicalQueryMongo, item.getAs(CanonicalQueryMongo)),
            Filters.eq(ProductIdMongo, item.getAs(ProductIdMongo))),
            Document(
              "$setOnInsert" ->
                (Document(FiltersLstMongo -> item.getAs[Seq[String]](FiltersLstMongo))
                  ++ unwindFilters(item.getAs[String](SchemaConstants.Filters))),
              "$set" -> (getCounters(item, RelatedWriterCounters)
                ++ Document(EventConstants.Url -> item.getAs[String](EventConstants.Url),
                  EventConstants.Title -> item.getAs[String](EventConstants.Title)))),
            UpdateOptions().upsert(true))
        })

      })
    }
    }

    //PARQUET WRITE
    parquetDF.save(outputPath)
    // Stopped only after the Parquet save, because the cached frame feeds both writes.
    sparkContext.stop
  }
}
