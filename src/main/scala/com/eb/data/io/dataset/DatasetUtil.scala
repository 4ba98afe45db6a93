/*
 * Turns Spark rows and string columns into derived values and MongoDB documents. ColumnUtil pairs
 * each plain function with a UDF wrapper, so the same logic runs inside DataFrame expressions or
 * can be called directly. RowUtil reads typed fields from a Row and builds immutable BSON
 * Documents, dropping nulls, excluded columns and zero counters. Filter strings are parsed with
 * the shared '|' pair delimiter and ':' key/value separator declared first.
 */
package com.eb.data.io.dataset

import com.eb.data.io.dataset.DatasetUtil.{FieldSeparator, FilterDelimiter}
import org.apache.spark.sql.Row
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.udf
import org.mongodb.scala.bson.{BsonDouble, BsonInt32, BsonInt64, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

import java.sql.Timestamp
import java.time.Instant
import java.util.regex.Pattern
import scala.collection.immutable.SortedSet

object DatasetUtil {
  /**
   * Kept as a Char so split treats it literally rather than as a regex, where '|' would mean
   * alternation.
   */
  val FilterDelimiter = '|'
  val FieldSeparator = ':'
  val BlankSeparator = " "

  object ColumnUtil {
    val getLastItemUDF: UserDefinedFunction = udf[String, List[String]](getLastItem)

    def getLastItem(filters: Seq[String]): String = filters.last

    val generateDateTimestampUDF: UserDefinedFunction = udf[Timestamp, String, String, String](generateDateTimestamp)

    def generateDateTimestamp(yyyy: String, mm: String, dd: String): Timestamp =
      // mm and dd must be two-digit, zero-padded strings or Instant.parse throws; the result is
      // midnight UTC of that day.
      Timestamp.from(Instant.parse(s"$yyyy-$mm-${dd}T00:00:00.00Z"))

    val generateListFromStringUDF: UserDefinedFunction = udf[List[String], String](generateListFromString)

    def generateListFromString(breadcrumb: String): List[String] =
      // Null or empty input gives an empty list; "a, b ,c" becomes List("a", "b", "c").
      if (breadcrumb != null && !breadcrumb.isEmpty) breadcrumb.split(",").map(_.trim).toList else List()

    val generateHasResultsUDF: UserDefinedFunction = udf[Boolean, Map[String, String]](generateHasResults)

    def generateHasResults(fields: Map[String, String]): Boolean = {
      // True when totalHits is absent or positive; "0" gives false, and a non-numeric value throws
      // NumberFormatException.
      !fields.get("totalHits").exists(_.toInt <= 0)
    }

    val GenerateCanonicalQueryUDF: UserDefinedFunction = udf[String, String](generateCanonicalQuery)

    // Sorted, de-duplicated terms of the query
    def generateCanonicalQuery(query: String): String =
      // For example, "b a b" becomes "a b".
      SortedSet(query.split(BlankSeparator): _*)
        .mkString(BlankSeparator)

    def generateQueryCountThresholdUDF(termSuccessThresholds: Map[String, Double]): UserDefinedFunction =
      // A siteId missing from the map throws NoSuchElementException when the UDF runs on a row.
      udf[Double, String]((siteId: String) => termSuccessThresholds(siteId))

    val GetSessionDurationUdf: UserDefinedFunction =
      udf[Long, Long, Long](getSessionDuration)

    // Duration in whole hours between two millisecond timestamps
    def getSessionDuration(sessionStartingTime: Long, sessionEndingTime: Long): Long = {
      (sessionEndingTime - sessionStartingTime) / (1000 * 60 * 60)
    }

    def generateGetFilterValueUDF(filterName: String): UserDefinedFunction =
      // A missing filter yields "" rather than null.
      udf[String, Map[String, String]](_.getOrElse(filterName, ""))

    def generatePivotsUDF(): UserDefinedFunction =
      // "color:red|size:m" becomes Map(color -> red, size -> m); empty segments from doubled
      // delimiters are skipped, and a later duplicate key overwrites an earlier one.
      udf[Map[String, String], String](filters =>
        filters.split(FilterDelimiter)
          .filter(_.nonEmpty)
          .map(pair => {
            val values = pair.split(FieldSeparator)
            values(0) -> values(1)
          }).toMap)

  }

  object RowUtil {
    def getStringFromMap(row: Row, mapField: String, innerMapField: String): String = {
      // A missing inner key yields "-".
      row.getAs[Map[String,String]](mapField).get(innerMapField).orElse(Option("-")).get
    }

    def getMap[K, V](row: Row, mapField: String): Map[K, V] = {
      row.getAs[Map[K,V]](mapField)
    }

    def getArray[V](row: Row, mapField: String): Array[V] = {
      row.getAs[Array[V]](mapField)
    }

    def get[V](row: Row, stringField: String): V = {
      row.getAs[V](stringField)
    }

    /**
     * Same parsing as generatePivotsUDF, callable outside Spark.
     */
    def generatePivots(filters: String): Map[String, String] = {
      filters.split(FilterDelimiter)
        .filter(_.nonEmpty)
        .map(item => {
          val values = item.split(FieldSeparator)
          values(0) -> values(1)
        })
        .toMap
    }

    def toLowerCamelCase(s: String): String = {
      val split = s.split("_")
      // "page_view_count" becomes "pageViewCount"; the first segment keeps its case.
      val tail = split.tail.map { x => x.head.toUpper + x.tail }
      split.head + tail.mkString
    }

    // Strips the outer delimiters and turns "||"-separated "key:value" pairs into a document
    def unwindFilters(filters: String): Document = {
      if (filters == null || filters.isEmpty) return Document()
      // "|a:1||b:2|" loses its first and last characters, splits on "||", and gives a document a
      // -> "1", b -> "2" with string values.
      Document(filters.slice(1, filters.length - 1)
        .split(Pattern.quote("||"))
        .map(_.split(FieldSeparator))
        .map(arr => (arr(0) -> arr(1)))
        .toMap)
    }

    def getCounters(row: Row, counters: List[String]): Document = {
      // Counters whose Long value is 0 are left out of the document.
      Document(counters
        .filter(counter => row.getAs[Long](counter) != 0)
        .map(counter => (counter -> row.getAs[Long](counter)))
        .toMap)
    }

    def getWeightedCounters(row: Row, counters: List[String]): Document = {
      Document(counters
        .filter(counter => row.getAs[Double](counter) != 0)
        .map(counter => (counter -> row.getAs[Double](counter)))
        .toMap)
    }

    def camelToSnakeCase(str: String): String = {
      // An underscore goes before an uppercase letter only when the previous letter did not
      // trigger one, so "userID" becomes "user_id".
      def camel2SnakeRec(s: String, output: String, lastUppercase: Boolean): String = s match {
        case "" => output
        case s: String =>
          val isUppercase = s.head.isUpper
          val c = if (isUppercase && !lastUppercase) "_" + s.head.toLower else s.head.toLower
          camel2SnakeRec(s.tail, output + c, isUppercase && !lastUppercase)
      }

      // All-uppercase input such as "ID" is only lowercased; starting with lastUppercase true
      // avoids a leading underscore, so "UserId" becomes "user_id".
      if (str.forall(_.isUpper)) str.map(_.toLower) else camel2SnakeRec(str, "", lastUppercase = true)
    }

    def getDocument(row: Row, filterOut: List[String], columns: Array[String]): Document = {
      // Pairs each name with its index, assuming columns follow the row's field order.
      val filteredColumns = columns.zipWithIndex
        .filter(column => !filterOut.contains(column._1) && row.get(column._2) != null)
      Document
        .fromSeq(filteredColumns.map(column => {
          val rowValue = row.get(column._2)
          // Int maps to Int32 and Long to Int64, Float widens to Double, and any other value is
          // cast to String, which throws ClassCastException for non-strings.
          val value = rowValue match {
            case intValue if rowValue.isInstanceOf[Int] => BsonInt32(intValue.asInstanceOf[Int])
            case longValue if rowValue.isInstanceOf[Long] => BsonInt64(longValue.asInstanceOf[Long])
            case doubleValue if rowValue.isInstanceOf[Double] => BsonDouble(doubleValue.asInstanceOf[Double])
            case floatValue if rowValue.isInstanceOf[Float] => BsonDouble(floatValue.asInstanceOf[Float].toDouble)
            case stringValue => BsonString(stringValue.asInstanceOf[String])
          }

          (column._1, value)
        }))
    }
  }
}
