/*
 * Reads raw events for a date range and keeps queries that have total hits, plus click, add2cart,
 * checkout and wishlist events whose fields carry a type and a page. It groups them by canonical
 * query, date parts, site, filter list and results flag, adding the hour in hourly mode, and
 * counts each event kind per group. Daily mode drops groups at or below a per-site query
 * threshold. Hourly mode keeps only groups that already exist in the daily output read back from
 * outputPath, so the daily run for the same dates must come first. The surviving rows are upserted
 * into MongoDB and saved under outputPath.
 */
package com.eb.data.batch.writer

import com.eb.data.batch.Selectors._
import com.eb.data.batch.config._
import com.eb.data.batch.io.df.DataFrame._
import com.eb.data.batch.{Batch, TaggingTypes}
import com.eb.data.io.dataset.DatasetUtil.ColumnUtil._
import com.eb.data.io.dataset.DatasetUtil.RowUtil._
import com.eb.data.io.dataset.ModeFunction
import com.eb.data.io.model.{EventConstants, SinkConstants}
import com.eb.data.io.model.EventConstants.{QueryNormalized, QueryTokenized}
import com.eb.data.io.model.EventParse._
import com.eb.data.io.model.SinkConstants.{Query => _, _}
import com.eb.data.io.schema.SchemaConstants
import com.eb.data.io.schema.SchemaConstants._
import com.eb.data.io.schema.Schemas.dailyTermSuccessSchema
import com.mongodb.client.MongoCollection
import com.mongodb.spark.MongoConnector
import org.apache.spark.SparkContext
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._
import org.apache.spark.sql.{Column, SparkSession}
import org.bson.conversions.Bson
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.{Filters, UpdateOptions}
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.boot.{ApplicationArguments, ApplicationRunner, SpringApplication}

import scala.beans.BeanProperty
import scala.collection.JavaConversions.mapAsJavaMap

object TermSuccessBatchMainClass {

  /**
   * Spring builds TermSuccessBatch from the config package and then invokes its run method,
   * because the class is an ApplicationRunner.
   */
  def main(args: Array[String]): Unit = {
    SpringApplication.run(classOf[TermSuccessBatch], args: _*)
  }
}

/**
  * Term success batch job
  *
  * It calculates different statistics related to queries, clicks, add2cart, checkout, wishlist, etc. and stores the results
  * into parquet files and mongodb for later consumption
  *
  */
object TermSuccessConstants {

  /**
   * These counter columns drive two steps: rows for which getCounters finds none are dropped
   * before writing, and the counters found become the $set part of each Mongo upsert.
   */
  val TermSuccessWriterCounters = List(QueryCountMongo, ClickCountMongo, SuccessCountMongo,
    Add2CartCountMongo, CheckoutCountMongo, WishlistCountMongo,
    QueryCountResultsMongo, QueryCountNoResultsMongo, SponsoredCountMongo,
    NextPagesCountMongo, FirstPageCountMongo)

  val TermSuccessBatchBatchAppName = "TermSuccessBatch"
}

@SpringBootApplication(exclude = Array(classOf[MongoAutoConfiguration]), scanBasePackages = Array("com.eb.data.batch.config"))
@ConfigurationProperties("term-success")
class TermSuccessBatch @Autowired()(@BeanProperty var sparkConfig: SparkConfig,
                                    @BeanProperty var inputConfig: InputConfig,
                                    @BeanProperty var databaseConfig: DatabaseConfig,
                                    @BeanProperty var zookeeperConfig: ZookeeperConfig) extends Serializable with ApplicationRunner with Batch {

  import TermSuccessConstants._

  /**
   * The fields below are bound from the term-success properties prefix; only appName and
   * aggregationMode have defaults.
   */
  @BeanProperty var appName: String = TermSuccessBatchBatchAppName
  /**
   * outputPath is both where results are saved and, in hourly mode, where the daily results are
   * read back for the semi-join.
   */
  @BeanProperty var outputPath: String = _
  @BeanProperty var dailyMongoCollection: String = _
  @BeanProperty var hourlyMongoCollection: String = _
  @BeanProperty var aggregationMode: AggregationMode = AggregationMode.DAILY
  /**
   * The fallback threshold is handed to getTermSuccessThresholds together with the statistics
   * configs from ZooKeeper.
   */
  @BeanProperty var defaultQueryCountThreshold: Double = _
  @BeanProperty var minQueryLength: Int = _

  override def run(args: ApplicationArguments): Unit = {

    // getOrCreate below reuses this context's configuration; the context is stopped only after the
    // Mongo writes and the file save finish.
    val sparkContext = new SparkContext(sparkConfig.getSparkConf(appName))
    val sparkSession: SparkSession = SparkSession.builder().config(sparkContext.getConf).getOrCreate()
    import sparkSession.implicits._
    // This one flag selects the extra Hh grouping, the daily semi-join instead of the threshold
    // filter, the Mongo collection, the hour in the upsert key and the partition column.
    val hourlyAggregation: Boolean = aggregationMode.equals(AggregationMode.HOURLY)

    //Reading raw event and filtering to get the relevant ones:
    sparkSession.udf.register("mode", new ModeFunction)

    // This instance is applied directly inside agg; the registration above is what makes "mode"
    // callable by name.
    val modeFunction = new ModeFunction
    val termSuccessThresholds = getTermSuccessThresholds(zookeeperConfig.getStatisticsServiceConfigs(), defaultQueryCountThreshold)
    // Dividing the millisecond timestamp by 1000 gives the seconds that from_unixtime expects
    // before the year is extracted.
    val eventsDF = read(sparkSession, inputConfig.path, MmDdHhPartitioning, inputConfig.getStartDate, inputConfig.getEndDate)
      .filter(isQuery.and(hasTotalHits)
        .or(isClick.and(hasClickFields))
        .or(isAdd2Cart.and(hasClickFields))
        .or(isCheckout.and(hasClickFields))
        .or(isWishlist.and(hasClickFields)))
      .withColumn(Terms, selectFields(QueryNormalized))
      .withColumn(Keywords, selectFields(QueryTokenized))
      .withColumn(CanonicalQuery, GenerateCanonicalQueryUDF(selectFields(QueryNormalized)))
      .withColumn(HasResults, generateHasResultsUDF(selectColumn(EventConstants.Fields)))
      .withColumn(Yyyy, year(to_date(from_unixtime($"$Timestamp" / 1000))).cast(StringType))

    val baseGrouping = Array(Yyyy, MmDd, Mm, Dd, SiteId, FiltersLst, HasResults)
    val grouping = if (hourlyAggregation) baseGrouping :+ Hh else baseGrouping

    // Spark's count skips nulls, so each count column holds the number of rows in the group where
    // its selector yields a non-null value; SuccessCount is summed instead.
    val groupedTempDF = eventsDF.groupBy(CanonicalQuery, grouping: _*)
      .agg(
        count(selectSink(SinkConstants.Query)) as QueryCount,
        count(selectSink(Click)) as ClickCount,
        sum(selectSuccess(Click)) as SuccessCount,
        count(selectSink(Add2Cart)) as Add2CartCount,
        count(selectSink(Checkout)) as CheckoutCount,
        count(selectSink(Wishlist)) as WishlistCount,
        count(selectQuery(hasResults = true)) as QueryCountResults,
        count(selectQuery(hasResults = false)) as QueryCountNoResults,
        count(selectSinkWithType(Click, TaggingTypes.allSponsored: _*)) as SponsoredCount,
        count(selectFirstPageSink(Click)) as FirstPageCount,
        count(selectOtherPageSink(Click)) as NextPagesCount,
        modeFunction(selectColumn(Terms)) as Terms,
        modeFunction(selectColumn(Keywords)) as Keywords)
      .withColumn(EventConstants.Filters, getLastItemUDF(selectColumn(FiltersLst)))
      .withColumn(Keywords, generateListFromStringUDF(selectColumn(Keywords)))
      .withColumn(Date, generateDateTimestampUDF(selectColumn(Yyyy), selectColumn(Mm), selectColumn(Dd)))

    // The left semi join adds no daily columns. It only keeps hourly groups whose query, filter
    // list, site and results flag also appear in the daily data.
    val groupedDF = if (hourlyAggregation) {
      val dailyTermSuccessDF = read(sparkSession, outputPath, MmDdPartitioning, inputConfig.getStartDate,
        inputConfig.getEndDate, dailyTermSuccessSchema)
      groupedTempDF
        .join(dailyTermSuccessDF, Seq(CanonicalQuery, FiltersLst, SiteId, HasResults), "leftsemi")
        .withColumn(HourOfDay, new Column(Hh).cast(IntegerType))
        .withColumn(MmDdHh, concat(col(Mm).cast(StringType), col(Dd).cast(StringType), col(Hh).cast(StringType)))
    } else {
      // The comparison is strict, so a group with QueryCount 5 and a site threshold of 5 is
      // dropped, while 6 passes.
      groupedTempDF
        .withColumn(QueryCountThreshold, generateQueryCountThresholdUDF(termSuccessThresholds)(selectColumn(SiteId)))
        .filter(col(QueryCount) > col(QueryCountThreshold))
        .drop(QueryCountThreshold)
    }

    // The frame is cached because both the Mongo branch and the file save read it.
    val filteredDF = groupedDF.filter(length(col(Terms)).geq(minQueryLength)).cache()

    // Saving to Mongo //

    val filteredMongoDF = filteredDF.toDF(groupedDF.columns
      .map(str => camelToSnakeCase(str)): _*)
      .filter(item => getCounters(item, TermSuccessWriterCounters).nonEmpty)
      .drop(Yyyy, Mm, Dd, Hh, MmDd, Sink)

    // The file copy keeps Yyyy, MmDd or MmDdHh, and SiteId because the save below partitions on
    // them.
    val filteredParquetDF = filteredDF.drop(Mm, Dd, Hh, Date)

    val uri: String = databaseConfig.uri
    val ssmCredentialsPath: String = databaseConfig.credentialsPath
    val mongoPrefix: String = databaseConfig.mongodbPrefix
    val options = mapAsJavaMap(Map("ssl" -> databaseConfig.ssl.toString, MapMongoDbPrefixKey -> mongoPrefix))
    // Daily and hourly results go to separate collections.
    val mongoCollection = if (hourlyAggregation) hourlyMongoCollection else dailyMongoCollection

    // Each pair from generateInstanceDFs is a write configuration and the rows meant for that
    // instance; a connector is built per pair.
    for (instanceWrite <- generateInstanceDFs(filteredMongoDF, mongoCollection, uri, ssmCredentialsPath, options)) {
      val writeConfig = instanceWrite._1
      val writeData = instanceWrite._2
      val mongoConnector = MongoConnector(writeConfig.asOptions)

      // Each row triggers its own updateOne, run inside the RDD foreach with the collection
      // borrowed from the connector.
      for (item <- writeData.rdd) {
        mongoConnector.withCollectionDo(writeConfig, { collection: MongoCollection[Document] =>
          // The key matches on results flag, canonical query, day and filters string; the stored
          // java.util.Date is turned into java.sql.Date before matching.
          val baseKey: Array[Bson] = Array(Filters.eq(HasResultsMongo, item.getAs(HasResultsMongo)),
            Filters.eq(CanonicalQueryMongo, item.getAs(CanonicalQueryMongo)),
            Filters.eq(Date, new java.sql.Date(item.getAs[java.util.Date](Date).getTime)),
            Filters.eq(SchemaConstants.Filters, item.getAs(SchemaConstants.Filters)))
          // Hourly documents also carry the hour, so each hour of a day gets its own document.
          val uniqueKey: Array[Bson] = if (hourlyAggregation)
            baseKey :+ Filters.eq(HourOfDayMongo, item.getAs(HourOfDayMongo))
          else baseKey

          // With upsert, a missing key creates the document. $setOnInsert writes the filter list
          // and unwound filters only at creation, while $set overwrites counters, terms and
          // keywords on every run, so reruns replace counts instead of adding to them.
          collection.updateOne(
            Filters.and(uniqueKey: _*),
            Document(
              "$setOnInsert" -> (Document(FiltersLstMongo -> item.getAs[Seq[String]](FiltersLstMongo)) ++ unwindFilters(item.getAs[String](SchemaConstants.Filters))),
              "$set" -> (getCounters(item, TermSuccessWriterCounters) ++ Document(Terms -> item.getAs[String](Terms), Keywords -> item.getAs[Seq[String]](Keywords)))
            ), UpdateOptions().upsert(true))
        })
      }
    }

    //Storing the data in the defined output path:
    filteredParquetDF
      .save(outputPath, Seq(EventConstants.Yyyy, if (hourlyAggregation) EventConstants.MmDdHh else EventConstants.MmDd, EventConstants.SiteId))

    sparkContext.stop()
  }

  /**
   * Click-like events count only when both the type and the page entries of Fields are non-null.
   */
  def hasClickFields: Column = {
    new Column(EventConstants.Fields).getField(TypeParam).isNotNull.and(new Column(EventConstants.Fields).getField(PageParam).isNotNull)
  }
}
