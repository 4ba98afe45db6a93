package com.eb.data.batch.writer

import com.eb.data.io.dataset.DatasetUtil._
import com.eb.data.io.schema.SchemaConstants._
import org.apache.spark.sql.functions._

/**
  * Defines the restrictions of the batch job in terms of pivots
  */
object KeywordConstants {

  val KeywordBatchCounters = List(
    Add2CartCountMongo,
    CheckoutCountMongo,
    ClickCountMongo,
    QueryCountMongo,
    QueryCountNoResultsMongo,
    QueryCountResultsMongo,
    SuccessCountMongo,
    WishlistCountMongo
  )

  val KeywordPivots = Set(
      "lang",
      "store"
      )

  val KeywordBatchAppName = "KeywordBatch"

  def getFilterNamesFromString(filterSubsetStr: String): Set[String] = {

    val filterNamePosition = 0
    // Empty segments, such as one after a trailing FilterDelimiter, are dropped. Each remaining
    // segment's name is the text before its first FieldSeparator.
    filterSubsetStr.split(FilterDelimiter)
      .filterNot(singleFilter => singleFilter.isEmpty)
      .map(singleFilter => singleFilter.split(FieldSeparator)(filterNamePosition)).toSet
  }

  val KeywordsFiltersUDF = udf((filtersLst: Seq[String]) => keywordsFilters(filtersLst))

  // keeps only the filter subsets whose filter names are all keyword pivots
  def keywordsFilters(filtersLst: Seq[String]): List[String] = {
      // A subset is kept only if none of its names fall outside KeywordPivots. Names limited to
      // lang and store pass, and an empty string with no names is also kept.
      filtersLst.filter( filterSubsetStr => ((getFilterNamesFromString(filterSubsetStr)) diff KeywordPivots).isEmpty).toList
  }

}
