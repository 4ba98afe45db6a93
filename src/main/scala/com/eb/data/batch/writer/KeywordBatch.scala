/*
 * Runs a Spark job under Spring Boot that reads query, click, add-to-cart, checkout and wishlist
 * events for a date range. It counts them per day, site, filters, canonical query and result flag,
 * keeps queries above a per-site count threshold and a minimum term length, then splits each query
 * into its keywords and sums the counters per keyword. The result is upserted into MongoDB and
 * also saved as Parquet. Spring injects the config beans and binds the "keyword" properties before
 * calling run, which creates and stops its own SparkContext. The keyword frame is cached because
 * both writes read it.
 */
package com.eb.data.batch.writer

import com.eb.data.batch.TaggingTypes.allSponsored
import com.eb.data.batch.{Batch, Selectors}
import com.eb.data.batch.config._
import com.eb.data.batch.io.df.DataFrame._
import com.eb.data.io.dataset.DatasetUtil.ColumnUtil.{GenerateCanonicalQueryUDF, generateHasResultsUDF, generateQueryCountThresholdUDF}
import com.eb.data.io.dataset.DatasetUtil.ColumnUtil.{generateDateTimestampUDF, generateListFromStringUDF, getLastItemUDF}
import com.eb.data.io.dataset.DatasetUtil.RowUtil.{camelToSnakeCase, getCounters}
import com.eb.data.io.dataset._
import com.eb.data.io.model.EventConstants
import com.eb.data.io.model.EventConstants.{Fields, QueryNormalized, QueryTokenized}
import com.eb.data.io.model.EventParse.{PageParam, TypeParam}
import com.eb.data.io.model.SinkConstants.{Add2Cart, Checkout, Click, Query, Wishlist}
import com.eb.data.io.schema.SchemaConstants._
import com.mongodb.client.MongoCollection
import com.mongodb.spark.MongoConnector
import org.apache.spark.SparkContext
import org.apache.spark.sql.{Column, Row, SparkSession}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.StringType
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters.{and, eq => mongoEq}
import org.mongodb.scala.model.UpdateOptions
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.{ApplicationArguments, ApplicationRunner}
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration
import org.springframework.boot.context.properties.ConfigurationProperties

import scala.collection.JavaConversions.{mapAsJavaMap, mapAsScalaMap}
import scala.beans.BeanProperty

/**
 * Mongo connections are built inside run from databaseConfig, so Spring's Mongo auto-configuration
 * is excluded here.
 */
@SpringBootApplication(scanBasePackages = Array("com.eb.data.batch.config"), exclude = Array(classOf[MongoAutoConfiguration]))
@ConfigurationProperties("keyword")
class KeywordBatch @Autowired()(@BeanProperty var sparkConfig: SparkConfig,
                                @BeanProperty var inputConfig: InputConfig,
                                @BeanProperty var databaseConfig: DatabaseConfig,
                                @BeanProperty var zookeeperConfig: ZookeeperConfig)
  extends Serializable with ApplicationRunner with Batch {

  /**
   * Shared default for both length filters; they use geq, so with 3 a two-character term is
   * dropped and a three-character one is kept.
   */
  val DEFAULT_THRESHOLD = 3

  /**
   * This and the following vars are bound from "keyword.*" properties through their bean setters,
   * so they hold their configured values once run is called.
   */
  @BeanProperty var appName: String = KeywordConstants.KeywordBatchAppName
  @BeanProperty var outputPath: String = _
  @BeanProperty var mongoCollection: String = _
  /**
   * Fallback passed with the "statistics" service configs to getTermSuccessThresholds; the
   * sampling filter uses a strict greater-than, so a site threshold of 2 keeps only queries
   * counted 3 or more times in a day.
   */
  @BeanProperty var queryCountThreshold: Double = 2
  @BeanProperty var minQueryLength: Int = DEFAULT_THRESHOLD
  @BeanProperty var minKeywordLength: Int = DEFAULT_THRESHOLD

  /**
   * Steps run in order: filter events and derive the term, keyword, canonical query, result flag
   * and year columns (the year comes from a millisecond timestamp divided by 1000); group into
   * daily query facts; apply the per-site threshold and term length; explode keywords and re-sum
   * per keyword; then write to Mongo and Parquet.
   */
  override def run(args: ApplicationArguments): Unit = {
    //Setup spark context
    val sparkContext = new SparkContext(sparkConfig.getSparkConf(appName))
    // Built from the context's own conf so that getOrCreate attaches to the context created above
    // rather than configuring a different one.
    val sparkSession = SparkSession.builder.config(sparkContext.getConf).getOrCreate()
    import sparkSession.implicits._

    //Setup the spark udfs
    sparkSession.udf.register("mode", new ModeFunction)
    // This instance is applied directly as an aggregate in agg; the "mode" registration only
    // serves SQL expressions.
    val mode = new ModeFunction

    //Load query count thresholds per site
    val termSuccessThresholds = getTermSuccessThresholds(
      zookeeperConfig.configService.getServiceConfigs("statistics").toMap,
      queryCountThreshold)

    //Load events dataset
    val eventsDF = read(sparkSession, inputConfig.path, MmDdHhPartitioning, inputConfig.getStartDate, inputConfig.getEndDate)
      .filter(isQuery.and(hasTotalHits)
        .or(isClick.and(hasClickFields))
        .or(isAdd2Cart.and(hasClickFields))
        .or(isCheckout.and(hasClickFields))
        .or(isWishlist.and(hasClickFields)))
      .withColumn(Terms, Selectors.selectFields(QueryNormalized))
      .withColumn(Keywords, Selectors.selectFields(QueryTokenized))
      .withColumn(CanonicalQuery, GenerateCanonicalQueryUDF(Selectors.selectFields(QueryNormalized)))
      .withColumn(HasResults, generateHasResultsUDF(Selectors.selectColumn(Fields)))
      .withColumn(Yyyy, year(to_date(from_unixtime($"$Timestamp" / 1000))).cast(StringType))

    //Create the keyword daily fact DF
    val dailyDF = eventsDF
      .groupBy(Yyyy, MmDd, Mm, Dd, SiteId, FiltersLst, CanonicalQuery, HasResults)
      .agg(count(Selectors.selectSink(Query)).as(QueryCount),
        count(Selectors.selectSink(Click)).as(ClickCount),
        sum(Selectors.selectSuccess(Click)).as(SuccessCount),
        count(Selectors.selectSink(Add2Cart)).as(Add2CartCount),
        count(Selectors.selectSink(Checkout)).as(CheckoutCount),
        count(Selectors.selectSink(Wishlist)).as(WishlistCount),
        count(Selectors.selectQuery(true)).as(QueryCountResults),
        count(Selectors.selectQuery(false)).as(QueryCountNoResults),
        count(Selectors.selectSinkWithType(Click, allSponsored: _*)).as(SponsoredCount),
        count(Selectors.selectFirstPageSink(Click)).as(FirstPageCount),
        count(Selectors.selectOtherPageSink(Click)).as(NextPagesCount),
        first(col(Filters)).as(Filters),
        mode(Selectors.selectColumn(Terms)).as(Terms),
        mode(Selectors.selectColumn(Keywords)).as(Keywords))
      .withColumn(Keywords, generateListFromStringUDF(Selectors.selectColumn(Keywords)))

    //Sample the queries that were performed more times than their site's query count threshold
    val dailySampledDF = dailyDF
      .withColumn(QueryCountThreshold, generateQueryCountThresholdUDF(termSuccessThresholds)(Selectors.selectColumn(SiteId)))
      .filter(col(QueryCount) > col(QueryCountThreshold))
      //Keep only terms of at least minQueryLength characters
      .filter(length(col(Terms)).geq(minQueryLength))
      .drop(QueryCountThreshold)

    //Create the daily keywords fact DF with one row per keyword
    val dailyKeywordSampledDF = dailySampledDF
      .withColumn(FiltersLst, KeywordConstants.KeywordsFiltersUDF(col(FiltersLst)))
      .withColumn(Keyword, explode(col(Keywords)))
      //Keep only keywords of at least minKeywordLength characters
      .filter(length(col(Keyword)).geq(minKeywordLength))
      .groupBy(Yyyy, MmDd, Mm, Dd, SiteId, FiltersLst, Keyword, HasResults)
      .agg(sum(QueryCount).as(QueryCount),
        sum(ClickCount).as(ClickCount),
        sum(SuccessCount).as(SuccessCount),
        sum(Add2CartCount).as(Add2CartCount),
        sum(CheckoutCount).as(CheckoutCount),
        sum(WishlistCount).as(WishlistCount),
        sum(QueryCountResults).as(QueryCountResults),
        sum(QueryCountNoResults).as(QueryCountNoResults)
      )
      .withColumn(EventConstants.Filters, getLastItemUDF(Selectors.selectColumn(FiltersLst)))
      .withColumn(Date, generateDateTimestampUDF(Selectors.selectColumn(Yyyy), Selectors.selectColumn(Mm), Selectors.selectColumn(Dd)))
      .cache

    // Column names are converted to snake case for the Mongo documents, and rows for which
    // getCounters returns nothing are dropped, so no document is written with an empty $set.
    val dailyKeywordSampledMongoDF = dailyKeywordSampledDF
      .toDF(dailyKeywordSampledDF.columns.map(camelToSnakeCase): _*)
      .filter((item: Row) => getCounters(item, KeywordConstants.KeywordBatchCounters).nonEmpty)
      //Drop the partition and helper columns
      .drop(Yyyy, Mm, Dd, MmDd, Sink, Keywords)

    //Create the daily keyword fact DF to write to parquet
    val dailyKeywordSampledParquetDF = dailyKeywordSampledDF
      .drop(Mm, Dd, Date)

    //Write dailyKeywordSampledMongoDF to Mongodb
    val uri = databaseConfig.uri
    // The credentials path and Mongo prefix are handed to generateInstanceDFs, which turns the
    // frame into per-instance writes.
    val ssmCredentialsPath = databaseConfig.credentialsPath
    val mongoPrefix = databaseConfig.mongodbPrefix
    // The prefix is passed in the options for generateInstanceDFs; "ssl" comes from database.ssl.
    val options = Map("ssl" -> databaseConfig.ssl.toString, MapMongoDbPrefixKey -> mongoPrefix)
    // Each element pairs a write config with the rows meant for that instance; every pair is
    // written independently.
    generateInstanceDFs(dailyKeywordSampledMongoDF, mongoCollection, uri, ssmCredentialsPath, options)
      .foreach { instanceWrite =>
        val writeConfig = instanceWrite._1
        val writeData = instanceWrite._2
        // One connector per instance, built on the driver and captured by the row closure below,
        // so each task upserts with these options.
        val mongoConnector = MongoConnector(writeConfig.asOptions)
        // Each row becomes one upsert keyed on result flag, keyword, date and filters, with the
        // date converted to java.sql.Date for the match. $setOnInsert writes the filters list only
        // when the document is first created, while $set replaces the counters, so re-running a
        // day overwrites its counts instead of adding to them.
        writeData.rdd.foreach((item: Row) =>
          //Upsert each record into the collection of its instance
          mongoConnector.withCollectionDo(writeConfig, { collection: MongoCollection[Document] => collection.updateOne(
            and(mongoEq(HasResultsMongo, item.getAs(HasResultsMongo)),
              mongoEq(Keyword, item.getAs(Keyword)),
              mongoEq(Date, new java.sql.Date(item.getAs[java.util.Date](Date).getTime)),
              mongoEq(Filters, item.getAs(Filters))),
            Document(
              "$setOnInsert" -> Document(
                FiltersLstMongo -> item.getAs[Seq[String]](FiltersLstMongo)
              ),
              "$set" -> getCounters(item, KeywordConstants.KeywordBatchCounters)
            ),
            UpdateOptions().upsert(true))
          })
        )
      }

    //Write dailyKeywordSampledParquetDF to Parquet
    dailyKeywordSampledParquetDF.save(outputPath)

    //Stop the spark context
    sparkContext.stop()
  }

  /**
   * True only when the Fields struct has both a type and a page value; click, add-to-cart,
   * checkout and wishlist events lacking either are removed before aggregation.
   */
  def hasClickFields: Column = {
    new Column(Fields).getField(TypeParam).isNotNull
      .and(new Column(Fields).getField(PageParam).isNotNull)
  }
}
