/*
 * Reads partitioned events for a configured date range, keeps either search or browse events, and
 * aggregates them per year, date, site and filter list (plus hour in hourly mode) into counts,
 * sums and distinct counts. The aggregated frame is cached and written to two sinks: a row-by-row
 * upsert into Mongo for each instance, and a parquet dataset partitioned by year, date or
 * date-hour, and site. Spring fills the configuration fields before calling run, which derives
 * grouping keys, filter, metrics and collection from the two mode fields and stops the
 * SparkContext once both writes finish.
 */
package com.eb.data.batch.writer

import com.eb.data.batch.Function.{count, countDistinct, first, sum}
import com.eb.data.batch.Selectors._
import com.eb.data.batch.TaggingTypes.{autocomplete, banner, direct, organic, sponsored}
import com.eb.data.batch.config.{AggregationMode, DatabaseConfig, InputConfig, NavigationMode, SparkConfig}
import com.eb.data.batch.io.df.DataFrame._
import com.eb.data.batch.Batch
import com.eb.data.io.dataset.DatasetUtil.ColumnUtil._
import com.eb.data.io.dataset.DatasetUtil.RowUtil._
import com.eb.data.io.model.EventConstants
import com.eb.data.io.model.EventConstants.{ConvertedRevenue, Fields, QueryTokenized, Revenue, TransactionId}
import com.eb.data.io.model.EventParse.{SessionParam, UserParam}
import com.eb.data.io.model.SinkConstants.{Add2Cart, ApiCall, BrowseAdd2Cart, BrowseCategory, BrowseCheckout, BrowseProduct, BrowseWishlist, Checkout, Click, Query, Wishlist}
import com.eb.data.io.schema.SchemaConstants.{HourOfDayMongo, ApiCallCount, AutocompleteCount, BannerCount, ClickCount, Currency, CheckoutCount, ConvertedCurrency, ConvertedRevenueSum, DirectCount, Add2CartCount, Date, Dd, FiltersLst, FiltersLstMongo, Filters, HasResults, WishlistCount, HourOfDay, Hh, Keywords, Mm, MmDdHh, MmDd, NoResultsCount, OrganicCount, QueryCount, QueryCountIdentified, RevenueSum, SiteIdMongo, SiteId, Sink, SponsoredCount, SuccessCount, TermsCount, Timestamp, TransactionCount, UniqueNewUserCount, UniqueSessionCount, UniqueUserCount, ViewCountIdentified, ViewCount, Yyyy}
import com.mongodb.client.MongoCollection
import com.mongodb.client.model.{Filters => MongoFilters}
import com.mongodb.spark.MongoConnector
import org.apache.spark.SparkContext
import org.apache.spark.sql.{Column, SparkSession}
import org.apache.spark.sql.functions.{col, concat, from_unixtime, size, to_date, year}
import org.apache.spark.sql.types.{IntegerType, StringType}
import org.mongodb.scala.bson.Document
import org.mongodb.scala.model.UpdateOptions
import org.springframework.beans.factory.annotation.{Autowired, Value}
import org.springframework.boot.{ApplicationArguments, ApplicationRunner}
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration
import org.springframework.boot.context.properties.ConfigurationProperties

import scala.beans.BeanProperty
import scala.collection.JavaConversions._

/**
 * Batch job that aggregates search or browse events and writes the result to Mongo and parquet.
 */
@ConfigurationProperties("distribution")
@SpringBootApplication(exclude = Array(classOf[MongoAutoConfiguration]),
  scanBasePackages = Array("com.eb.data.batch.config"))
class DistributionBatch @Autowired()(@BeanProperty var sparkConfig: SparkConfig,
                                     @BeanProperty var inputConfig: InputConfig,
                                     @BeanProperty var databaseConfig: DatabaseConfig)
  extends Serializable with ApplicationRunner with Batch {
  val distributionBatchAppName = "DistributionBatch"
  @BeanProperty var appName: String = distributionBatchAppName
  @BeanProperty var outputPath: String = _

  /**
   * Both collection names are injected, and run picks one of them according to navigationMode.
   */
  @Value("${distribution.search-mongo-collection}")
  var searchMongoCollection: String = _
  @Value("${distribution.browse-mongo-collection}")
  var browseMongoCollection: String = _
  @Value("${distribution.full-output-path}")
  var fullOutputPath: String = _
  /**
   * Both modes are bound from configuration; run matches on each, and the HOURLY plus BROWSE pair
   * is rejected.
   */
  @BeanProperty var aggregationMode: AggregationMode = _
  @BeanProperty var navigationMode: NavigationMode = _

  override def run(args: ApplicationArguments): Unit = {
    val baseGroupKeys = Seq(Yyyy, MmDd, Mm, Dd, SiteId, FiltersLst)
    val baseDropColumns = Seq(Mm, Dd, Hh, Date)

    // Builds the metric columns shared by search and browse, so the sink names decide which event
    // type each count covers and the two name arguments let search emit query counts where browse
    // emits view counts. Revenue, currency and transaction metrics all read checkout extra fields;
    // currencies use first, so a group holding several currencies reports only one of them.
    def basicAggregation(query: String, click: String, wishlist: String, add2cart: String, checkout: String,
                         queryCount: String, queryCountIdentified: String): Seq[Column] = Seq(
      count(selectSink(query)).as(queryCount),
      count(selectIdentifiedUserSink(query)).as(queryCountIdentified),
      count(selectHasResults(query, false)).as(NoResultsCount),
      count(selectSink(click)).as(ClickCount),
      sum(selectSuccess(click)).as(SuccessCount),
      count(selectSink(wishlist)).as(WishlistCount),
      count(selectSink(add2cart)).as(Add2CartCount),
      count(selectSink(checkout)).as(CheckoutCount),
      countDistinct(selectIdentifiedUserField(UserParam)).as(UniqueUserCount),
      countDistinct(selectIdentifiedUserField(SessionParam)).as(UniqueSessionCount),
      countDistinct(selectNewUserField(UserParam)).as(UniqueNewUserCount),
      sum(selectSinkExtraField(checkout, Revenue)).as(RevenueSum),
      first(selectSinkExtraField(checkout, EventConstants.Currency)).as(Currency),
      sum(selectSinkExtraField(checkout, ConvertedRevenue)).as(ConvertedRevenueSum),
      first(selectSinkExtraField(checkout, EventConstants.ConvertedCurrency)).as(ConvertedCurrency),
      countDistinct(selectSinkExtraField(checkout, TransactionId)).as(TransactionCount)
    )

    // Search-only metrics: API calls, total keyword count over query events, and click counts
    // split by tagging type.
    val extraSearchAggregations = Seq(
      count(selectSink(ApiCall)).as(ApiCallCount),
      sum(selectSinkColumn(Query, size(selectColumn(Keywords)))).as(TermsCount),
      count(selectSinkWithType(Click, autocomplete)).as(AutocompleteCount),
      count(selectSinkWithType(Click, sponsored)).as(SponsoredCount),
      count(selectSinkWithType(Click, banner)).as(BannerCount),
      count(selectSinkWithType(Click, organic)).as(OrganicCount),
      count(selectSinkWithType(Click, direct)).as(DirectCount)
    )

    // Browse reuses the shared metrics with category views in the query position and product views
    // in the click position.
    val searchAggregations = basicAggregation(Query, Click, Wishlist, Add2Cart, Checkout,
      QueryCount, QueryCountIdentified) ++ extraSearchAggregations

    val browseAggregations = basicAggregation(BrowseCategory, BrowseProduct, BrowseWishlist,
      BrowseAdd2Cart, BrowseCheckout, ViewCount, ViewCountIdentified)

    // The session is built from the context's own conf, so getOrCreate picks up the context just
    // created.
    val sparkContext = new SparkContext(sparkConfig.getSparkConf(appName))
    val sparkSession = SparkSession.builder
      .config(sparkContext.getConf)
      .getOrCreate()

    import sparkSession.implicits._

    // Search defaults; the two match blocks below reassign these for each supported mode.
    var mongoCollection = searchMongoCollection
    var groupKeys = baseGroupKeys
    var filterCondition = isQuery or isApiCall or isClick or isAdd2Cart or isCheckout or isWishlist
    var aggregations = searchAggregations
    var dropColumnsParquet = baseDropColumns
    // Checked before any data is read, so an invalid configuration fails without starting work.
    if (aggregationMode == AggregationMode.HOURLY && navigationMode == NavigationMode.BROWSE) {
      throw new Exception("Invalid combination of aggregation mode and navigation mode")
    }
    aggregationMode match {
      case AggregationMode.DAILY =>
        groupKeys = baseGroupKeys
        // Daily output is partitioned by MmDd, so only hourly output keeps MmDdHh; baseDropColumns
        // already removes Hh in both modes.
        dropColumnsParquet = baseDropColumns :+ MmDdHh
      case AggregationMode.HOURLY =>
        groupKeys = baseGroupKeys :+ Hh
        dropColumnsParquet = baseDropColumns
    }
    navigationMode match {
      case NavigationMode.SEARCH =>
        filterCondition = isQuery or isApiCall or isClick or isAdd2Cart or isCheckout or isWishlist
        aggregations = searchAggregations
        mongoCollection = searchMongoCollection
      case NavigationMode.BROWSE =>
        filterCondition = isBrowse
        aggregations = browseAggregations
        mongoCollection = browseMongoCollection
    }

    // The year is taken from the millisecond Timestamp divided by 1000, and the filter runs before
    // the UDF columns are added so they are computed only for kept events.
    val eventsDF = read(sparkSession, inputConfig.path, MmDdHhPartitioning,
      inputConfig.getStartDate, inputConfig.getEndDate)
      .withColumn(Yyyy, year(to_date(from_unixtime($"$Timestamp" / 1000))).cast(StringType))
      .filter(filterCondition)
      .withColumn(HasResults, generateHasResultsUDF(selectColumn(Fields)))
      .withColumn(Keywords, generateListFromStringUDF(selectFields(QueryTokenized)))

    // groupBy and agg take a first element plus varargs, hence the head/tail split; both sequences
    // are built non-empty above. Filters holds the last entry of the filter list, which becomes
    // part of the Mongo key.
    var aggregatedDF = eventsDF.groupBy(groupKeys.head, groupKeys.tail: _*)
      .agg(aggregations.head, aggregations.tail: _*)
      .withColumn(Filters, getLastItemUDF(selectColumn(FiltersLst)))
      // timestamp for startOf day
      .withColumn(Date, generateDateTimestampUDF(selectColumn(Yyyy),
        selectColumn(Mm), selectColumn(Dd)))

    // MmDdHh is the string forms of Mm, Dd and Hh joined with no separator, and serves as the
    // hourly parquet partition.
    if (aggregationMode.equals(AggregationMode.HOURLY)) {
      aggregatedDF = aggregatedDF
        .withColumn(MmDdHh, concat(col(Mm).cast(StringType), col(Dd).cast(StringType),
          col(Hh).cast(StringType)))
        .withColumn(HourOfDay, col(Hh).cast(IntegerType))
    }
    // cache subset for outputting to multiple sources
    aggregatedDF = aggregatedDF.cache()

    // prepare and write to Mongo
    val mongoDF = aggregatedDF.toDF(aggregatedDF.columns.map(camelToSnakeCase): _*)
      .drop(Yyyy, MmDd, MmDdHh, Mm, Dd, Hh, Sink)

    // The parquet data is partitioned by yyyy, mm_dd(_hh) and site_id,
    // so the separate date columns are dropped from the actual data
    val parquetDF = aggregatedDF
      .drop(dropColumnsParquet: _*)

    // These settings go to generateInstanceDFs, which yields one pair of write config and frame
    // per Mongo instance.
    val uri = databaseConfig.uri
    val ssmCredentialsPath = databaseConfig.credentialsPath
    val mongoPrefix = databaseConfig.mongodbPrefix
    // Columns kept out of $set because they form the match key or are written only on insert.
    val filterOut = List(SiteIdMongo, HourOfDayMongo, Date, Filters, FiltersLstMongo)
    val options: java.util.Map[String, String] = Map("ssl" -> databaseConfig.ssl.toString, MapMongoDbPrefixKey -> mongoPrefix)
    // In hourly mode the hour joins the match key, so each hour of a day gets its own document.
    val extendsBaseKey = aggregationMode.equals(AggregationMode.HOURLY)
    // write data for each instance
    generateInstanceDFs(mongoDF, mongoCollection, uri, ssmCredentialsPath, options)
      .foreach(instanceWrite => {
        val writeConfig = instanceWrite._1
        val writeData = instanceWrite._2
        val writeDataColumns = writeData.columns
        val mongoConnector = MongoConnector(writeConfig.asOptions)
        // Runs on the executors and issues one updateOne per aggregated row, with no batching.
        writeData.rdd.foreach(item => {
          // withCollectionDo " Closes the client when you are done with it. You should not explicitly close it."
          mongoConnector.withCollectionDo(writeConfig, { collection: MongoCollection[Document] => {
            // The match uses the start-of-day Date as java.sql.Date together with the Filters
            // string.
            val baseKey = Array(MongoFilters.eq(Date, new java.sql.Date(item.getAs[java.util.Date](Date).getTime)),
              MongoFilters.eq(Filters, item.getAs[String](Filters)))
            val uniqueKey = if (extendsBaseKey) {
              baseKey :+ MongoFilters.eq(HourOfDayMongo, item.getAs[Any](HourOfDayMongo))
            } else {
              baseKey
            }
            // Upsert: $setOnInsert writes the filter list and unwound filters only when the
            // document is created, while $set overwrites the metrics each run, so reprocessing a
            // range replaces earlier values instead of adding to them.
            collection.updateOne(
              MongoFilters.and(uniqueKey: _*),
              Document(
                "$setOnInsert" -> (
                  Document(FiltersLstMongo -> item.getAs[Seq[String]](FiltersLstMongo)) ++
                    unwindFilters(item.getAs[String](Filters))
                  ),
                "$set" -> getDocument(item, filterOut, writeDataColumns)
              ),
              UpdateOptions().upsert(true)
            )
          }
          }
          )
        })
      })

    // write parquet partitioned by year, date (and hour) and site
    parquetDF.save(fullOutputPath, Seq(EventConstants.Yyyy,
      if (aggregationMode.equals(AggregationMode.HOURLY)) EventConstants.MmDdHh else EventConstants.MmDd,
      EventConstants.SiteId))

    // Stopped only after both the Mongo and parquet writes have completed.
    sparkContext.stop()
  }

}
