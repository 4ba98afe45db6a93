/*
 * Shared helpers for Spark batch jobs over event data: column predicates that classify events by
 * sink or by which fields are set, row accessors, and reads of time-partitioned Parquet. read asks
 * getPaths for one path per hour or day between two instants, keeps those that exist on GCS, S3 or
 * local disk, and drops load-test rows when a filters map is present. generateInstanceDFs splits a
 * DataFrame by site_id into per-site MongoDB write configs that share one URI. The threshold
 * helpers read per-site values from configuration.
 */
package com.eb.data.batch

import java.nio.file.{Files, Paths}
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.util

import com.eb.data.batch.writer.cloud.credentials.CredentialsHandler
import com.eb.data.batch.writer.cloud.storage.impl.{GCSHandler, S3Handler}
import com.eb.data.io.dataset.DatasetUtil.RowUtil
import com.eb.data.io.model.{EventConstants, SinkConstants}
import com.eb.data.io.schema.{SchemaConstants, Schemas}
import com.google.gson.internal.LinkedTreeMap
import com.mongodb.spark.config.WriteConfig
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{MapType, StringType, StructType}
import org.apache.spark.sql.{Column, DataFrame, Row, SparkSession}

import scala.collection.JavaConverters._
import scala.collection.mutable.ListBuffer

trait Batch {

  val MongoDBPrefix = "sb_"
  val FilterDelimiter = '|'
  val FieldSeparator = ':'

  val MapDbKey = "_db"
  val MapSsmCredentialsPathKey = "_ssm_credentials_path"
  /**
   * Key in the options map whose value becomes the database name prefix in generateInstanceDFs.
   */
  val MapMongoDbPrefixKey = "_mongodb_prefix"
  val MinQueryLengthKey = "_min_query_length"
  val MinKeywordLengthKey = "_min_keyword_length"

  val DateFormat = "yyyy-MM-dd"
  val TimeZoneUTC = "UTC"

  /**
   * Filled with year, month, day and hour in that order; the day-only pattern below has three
   * placeholders, so the hour that getPaths passes is ignored.
   */
  val MmDdHhPartitioning = "yyyy=%s/mmddhh=%s%s%s"
  val MmDdPartitioning = "yyyy=%s/mmdd=%s%s"

  val GSPrefix = "gs"
  val S3Prefix = "s3"

  def isApiCall: Column = {
    Matchers.matchField(EventConstants.Sink, "apicall")
  }

  def isQuery: Column = {
    Matchers.matchField(EventConstants.Sink, "query")
  }

  def isClick: Column = {
    Matchers.matchField(EventConstants.Sink, "click")
  }

  def isWishlist: Column = {
    Matchers.matchField(EventConstants.Sink, SinkConstants.Wishlist)
  }

  def isAdd2Cart: Column = {
    Matchers.matchField(EventConstants.Sink, "add2cart")
  }

  def isCheckout: Column = {
    Matchers.matchField(EventConstants.Sink, "checkout")
  }

  def isBrowse: Column = {
    // Matches on a prefix, so any sink beginning with "browse" counts, rather than going through
    // Matchers.matchField.
    col(EventConstants.Sink).startsWith("browse")
  }

  def hasProductId: Column = {
    col(EventConstants.Fields).getField(EventConstants.ProductId).isNotNull
  }

  def hasCategoryId: Column = {
    col(EventConstants.Fields).getField(EventConstants.CategoryId).isNotNull
  }

  def hasTotalHits: Column = {
    col(EventConstants.Fields).getField(EventConstants.TotalHits).isNotNull
  }

  def getQueryNormalized(row: Row): String = {
    RowUtil.getStringFromMap(row, EventConstants.Fields, EventConstants.QueryNormalized)
  }

  def getQuery(row: Row): String = {
    RowUtil.getStringFromMap(row, EventConstants.Fields, EventConstants.Query)
  }

  def getProductId(row: Row): String = {
    RowUtil.getStringFromMap(row, EventConstants.Fields, EventConstants.ProductId)
  }

  def getUserId(row: Row): String = {
    RowUtil.getStringFromMap(row, EventConstants.Fields, EventConstants.User)
  }

  def getFilters(row: Row): Map[String, String] = {
    RowUtil.getMap(row, EventConstants.Filters)
  }

  def getSink(row: Row): String = {
    RowUtil.get[String](row, EventConstants.Sink)
  }

  def getSiteId(row: Row): String = {
    RowUtil.get[String](row, EventConstants.SiteId)
  }

  /**
   * The first two characters pick the store: "gs" checks GCS with base and path, "s3" checks S3
   * with the full URI, and anything else is checked as a local file.
   */
  def getExistingPaths(inputPath: String, partitioning: String, from: ZonedDateTime, to: ZonedDateTime): ListBuffer[String] = inputPath.take(2) match {
    case GSPrefix => getPaths(inputPath, partitioning, from, to).filter(path => GCSHandler.doesObjectExist(inputPath, path))
    case S3Prefix => getPaths(inputPath, partitioning, from, to).filter(s3uri => S3Handler.doesObjectExist(s3uri))
    case _ => getPaths(inputPath, partitioning, from, to).filter(path => Files.exists(Paths.get(path)))
  }

  def read(sparkSession: SparkSession, inputPath: String, partitioning: String, from: ZonedDateTime, to: ZonedDateTime): DataFrame = {
    read(sparkSession, inputPath, partitioning, from, to, Schemas.eventSchema)
  }

  def read(sparkSession: SparkSession, inputPath: String, partitioning: String, from: ZonedDateTime, to: ZonedDateTime, inputSchema: StructType): DataFrame = {
    // Only partitions found by getExistingPaths are read, with the given schema rather than an
    // inferred one.
    val df = sparkSession.read.option("basepath", inputPath).schema(inputSchema).parquet(getExistingPaths(inputPath, partitioning, from, to): _*)

    if (containsFiltersMap(df.schema)) {
      // A row is dropped only when its filters map holds a load-test value of "true"; a missing
      // key defaults to "false" and the row is kept.
      df.filter(r => !r.getAs[scala.collection.Map[String, String]](SchemaConstants.Filters).asJava.getOrDefault(SchemaConstants.Loadtest, "false").toBoolean)
    } else df

  }

  def containsFiltersMap(schema: StructType): Boolean = {
    // Needs the exact type map<string,string> with nullable values; any other type for the filters
    // column skips the load-test filter.
    schema.fields.exists(field => field.name == SchemaConstants.Filters && field.dataType == MapType(StringType, StringType, valueContainsNull = true))
  }

  def getPaths(basePath: String, partitioning: String, from: ZonedDateTime, to: ZonedDateTime): ListBuffer[String] = {
    val paths = new ListBuffer[String]
    var fromCopy = from

    // Covers the half-open range from up to but not including to: from 10:00 to 13:00 hourly
    // yields the 10, 11 and 12 paths, and from not before to yields an empty list.
    while (fromCopy.isBefore(to)) {
      paths.append(basePath.concat(
        partitioning.format(
          fromCopy.getYear,
          parseBucketZero(fromCopy.getMonthValue),
          parseBucketZero(fromCopy.getDayOfMonth),
          parseBucketZero(fromCopy.getHour))))

      // Steps by a day only when the pattern is exactly MmDdPartitioning; every other pattern
      // steps by an hour.
      fromCopy = fromCopy.plus(1, partitioning match {
        case MmDdPartitioning => ChronoUnit.DAYS
        case _ => ChronoUnit.HOURS
      })
    }
    paths
  }

  /**
   * Pads single digits to two, so 7 becomes "07" while 12 stays "12".
   */
  private def parseBucketZero(value: Int): String = {
    value.toString.length == 1 match {
      case true => "0%s".format(value)
      case false => value.toString
    }
  }

  def generateInstanceDFs(df: DataFrame, collection: String, dbHost: String, ssmPath: String, options: java.util.Map[String, String]): Map[WriteConfig, DataFrame] = {

    val siteIds = new ListBuffer[String]()

    val mongoPrefix = options.get(MapMongoDbPrefixKey)
    // This will load the site_ids into memory
    df.select("site_id").distinct().collect().foreach(row => siteIds += row.get(0).asInstanceOf[String])

    val cache: scala.collection.mutable.Map[WriteConfig, DataFrame] = scala.collection.mutable.Map()

    val mongoURI = generateMongoURI(dbHost, ssmPath, options)
    // Create site based write configs and filter the dataframes per site id
    siteIds.foreach(siteId => {
      // Database name is prefix plus site id, so prefix "sb_" and site "abc" give "sb_abc"; the
      // collection and URI are the same for every site.
      cache(WriteConfig(s"${mongoPrefix}${siteId}", collection, Some(mongoURI))) = df.filter(df("site_id") === siteId)
    })

    cache.toMap
  }

  def generateMongoURI(dbHost: String, ssmPath: String, options: util.Map[String, String]): String = {
    CredentialsHandler.getMongoUri(dbHost, ssmPath, options)
  }

  def getTermSuccessThresholds(configServiceMap: Map[String, es.colbenson.sb.config.Configuration], defaultValue: Double): Map[String, Double] = {
    // Sites absent from the configuration map fall back to defaultValue.
    configServiceMap.map({case(siteId, config) => (siteId, getQueryCountThreshold(config, defaultValue))}).withDefaultValue(defaultValue)
  }
  def getQueryCountThreshold(configuration: es.colbenson.sb.config.Configuration, defaultValue: Double): Double = {
    // Only a LinkedTreeMap under "params" is handled; any other value makes the match fail, and a
    // missing queryCountThreshold yields defaultValue.
    configuration.getValue("params") match {
      case map: LinkedTreeMap[String, Any] @unchecked =>
        map.getOrDefault("queryCountThreshold", defaultValue).asInstanceOf[Double]
    }
  }
}
