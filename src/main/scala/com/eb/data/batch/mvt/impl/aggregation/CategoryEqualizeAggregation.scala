/*
 * Aggregates events per day, site, experiment, config and filter set into counters, revenue and
 * currency, then derives two outputs from the same counters. The Mongo variant renames the id and
 * filter-list columns and replaces the split date columns with one midnight-UTC timestamp. The
 * Parquet variant replaces both filter columns with pivots built from Filters and keeps the date
 * and site columns. Both are returned in a map keyed by name.
 */
package com.eb.data.batch.mvt.impl.aggregation
import java.sql.Timestamp
import java.time.Instant
import com.eb.data.batch.Selectors._
import com.eb.data.io.dataset.DatasetUtil.RowUtil
import com.eb.data.io.model.{EventConstants, MVTConstants, SinkConstants}
import com.eb.data.io.schema.SchemaConstants.{Timestamp => _, _}
import org.apache.spark.sql.functions.{count, countDistinct, first, sum, udf}
import org.apache.spark.sql.{DataFrame, Dataset, Row}

class CategoryEqualizeAggregation extends MVTAggregation {

  val generatePivotsUDF = udf((filters: String) => RowUtil.generatePivots(filters))

  /**
   * Builds midnight UTC of the given day. Instant.parse needs a four-digit year and a two-digit
   * month and day, so an unpadded value such as "3" throws DateTimeParseException inside the UDF.
   */
  def generateDateTimestamp(yyyy: String, mm: String, dd: String): Timestamp = {
    Timestamp.from(Instant.parse(s"$yyyy-$mm-${dd}T00:00:00.00Z"))
  }

  val generateDateTimestampUDF = udf((yyyy: String, mm: String, dd: String) => generateDateTimestamp(yyyy, mm, dd))

  override def getAggregatedDF(baseDS: Dataset[Row]): Map[String, DataFrame] = {
    // count and countDistinct skip nulls, so each counter only counts rows where its selector
    // yields a non-null value. first with ignoreNulls takes some non-null currency from the group,
    // in no fixed order.
    val countersDS = baseDS.groupBy(Yyyy, Mm, Dd, MmDd, SiteId, ExperimentId, ConfigId, Filters, FiltersLst)
      .agg(
        count(selectSink(SinkConstants.BrowseCategory)).as(ViewCountMongo),
        count(selectSink(SinkConstants.BrowseProduct)).as(ClickCountMongo),
        count(selectSink(SinkConstants.BrowseAdd2Cart)).as(Add2CartCountMongo),
        count(selectSink(SinkConstants.BrowseCheckout)).as(CheckoutCountMongo),
        count(selectSink(SinkConstants.BrowseWishlist)).as(WishlistCountMongo),
        count(selectFirstPageSink(SinkConstants.BrowseProduct)).as(SuccessCountMongo),
        count(selectNoResults(SinkConstants.BrowseCategory)).as(NoResultsCountMongo),
        countDistinct(MVTConstants.UserId).as(UniqueUserCountMongo),
        sum(selectSinkExtraField(SinkConstants.BrowseCheckout, EventConstants.Revenue)).as(RevenueSumMongo),
        first(selectSinkExtraField(SinkConstants.BrowseCheckout, EventConstants.Currency), ignoreNulls = true).as(CurrencyMongo),
        sum(selectSinkExtraField(SinkConstants.BrowseCheckout, EventConstants.Revenue)).as(ConvertedRevenueSumMongo),
        first(selectSinkExtraField(SinkConstants.BrowseCheckout, EventConstants.Currency), ignoreNulls = true).as(ConvertedCurrencyMongo),
        countDistinct(selectSinkExtraField(SinkConstants.BrowseCheckout, EventConstants.TransactionId)).as(TransactionCountMongo)
      )
      .withColumnRenamed(ExperimentId, ExperimentIdMongo)
      .withColumnRenamed(ConfigId, ConfigIdMongo)

    // MmDd and SiteId are dropped along with the split date, so Mongo rows keep only the renamed
    // ids, Filters and FiltersLstMongo as keys.
    val mongoDS = countersDS.withColumnRenamed(FiltersLst, FiltersLstMongo)
      .withColumn(Date, generateDateTimestampUDF(selectColumn(Yyyy), selectColumn(Mm), selectColumn(Dd)))
      .drop(Yyyy, Mm, Dd, MmDd, SiteId)

    // cache keeps the aggregated result so that repeated actions on parquetDF do not rerun the
    // groupBy.
    val parquetDS = countersDS
      .withColumn(Pivots, generatePivotsUDF(selectColumn(Filters)))
      .drop(Filters)
      .drop(FiltersLst)
      .cache

    // toDF renames every column by position using RowUtil.toLowerCamelCase, while mongoDF keeps
    // its names. Callers must look up results by these exact keys.
    Map(
      "mongoDF" -> mongoDS,
      "parquetDF" -> parquetDS.toDF(parquetDS.columns.map(RowUtil.toLowerCamelCase): _*)
    )
  }
}
