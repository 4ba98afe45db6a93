/*
 * Tags Spark click-stream events as no-result query, result query or click, then folds each
 * ordered event list into (no-result query, following result query) pairs labelled with a clicked
 * product id or "-". ClassifyEventsUDF makes the type codes that process matches on. processAll
 * turns (type, query, productId) rows into tuples in input order before process walks them.
 * ConvertToMapUDF flattens one such pair into a map.
 */
package com.eb.data.batch.impl

import com.eb.data.io.model.SinkConstants
import com.eb.data.io.schema.SchemaConstants
import org.apache.spark.sql.Row
import org.apache.spark.sql.functions._

import scala.annotation.tailrec

object SynonymizeConstants {
  val SynonymizeBatchAppName: String = "SynonymizeBatch"

  val QueryNextQueryMap: String = "QueryNextQueryMap"
  val SynonymList: String = "synonymList"
  val Synonym: String = "synonym"
  val ProductId: String = "productId"

  val Type = "type"
  val EventList = "eventList"
  val ClassifyEventsUDF: org.apache.spark.sql.expressions.UserDefinedFunction =
    udf((sink: String, totalHits: String) => {
      if (sink == SinkConstants.Query) {
        // A non-numeric or null totalHits makes toInt throw, and any other sink yields "", which
        // stops process.
        if (totalHits.toInt == 0)
          NRQ
        else
          RQ
      } else if (sink == SinkConstants.Click) {
        C
      } else {
        ""
      }
    })

  val ConvertToMapUDF: org.apache.spark.sql.expressions.UserDefinedFunction = udf((row: Row) => {
    val QueryPairIndex = 0
    val ProductIdIndex = 1

    val QuerySubIndex = 0
    val NextQuerySubIndex = 1

    // Expects index 0 to be a (query, next query) struct and index 1 the product id, the same
    // shape process returns.
    Map(SchemaConstants.Query -> row.get(QueryPairIndex).asInstanceOf[Row].get(QuerySubIndex).asInstanceOf[String],
        SchemaConstants.NextQuery -> row.get(QueryPairIndex).asInstanceOf[Row].get(NextQuerySubIndex).asInstanceOf[String],
        ProductId -> row.get(ProductIdIndex).asInstanceOf[String])
  })

  def processAll(events: Iterable[Row]): List[((String, String), String)] = {
    val typeIndex = 0
    val queryIndex = 1
    val productIdIndex = 2

    var eventsTuples: List[(String, (String, String))] = List()

    for (event <- events) {
      val newItem = (event.get(typeIndex).asInstanceOf[String],
        (event.get(queryIndex).asInstanceOf[String], event.get(productIdIndex).asInstanceOf[String]))
      // Prepending and then reversing once keeps input order in linear time.
      eventsTuples = newItem :: eventsTuples
    }

    process(eventsTuples.reverse, List[((String, String), String)]())
  }

  val ProcessUDF: org.apache.spark.sql.expressions.UserDefinedFunction = udf ((events: Iterable[Row]) => {
    processAll(events)
  })

  val NRQ: String = "nrq"
  val RQ: String = "rq"
  val C: String = "c"

  // Walks the ordered event types (no-result query, result query, click) and pairs
  // each no-result query with the following result query, tagged by the clicked product or "-".
  @tailrec
  def process(events: Iterable[(String, (String, String))],
                       computedResults: List[((String, String), String)]): List[((String, String), String)] = {
    // Results are prepended, so they come out newest first: nrq "shoes", rq "boots", c p1, c p2
    // gives ((shoes,boots),p2) then ((shoes,boots),p1).
    events match {
      case (NRQ, _)::(C, _)::l =>
        process(l, computedResults)
      case (NRQ, _)::(NRQ, y)::l =>
        process((NRQ, y)::l, computedResults)
      case (NRQ, x)::(RQ, y)::(RQ, z)::l =>
        // An identical repeated result query collapses into one; a different one closes the pair
        // with "-" and is itself skipped.
        if (y._1 == z._1)
          process((NRQ, x)::(RQ, y)::l, computedResults)
        else
          process(l, ((x._1, y._1), "-")::computedResults)
      case (NRQ, x)::(RQ, y)::(C, z)::l =>
        // The pair stays at the head, so each further click adds another entry.
        process((NRQ, x)::(RQ, y)::l, ((x._1, y._1), z._2)::computedResults)
      // A new no-result query after the pair starts the next pair.
      case (NRQ, _)::(RQ, _)::(NRQ, z)::l =>
        process((NRQ, z)::l, computedResults)
      case (C, _)::l =>
        process(l, computedResults)
      case (RQ, _)::l =>
        process(l, computedResults)
      // An unknown type such as "", or a pair with nothing after it, ends the walk with no further
      // results.
      case _ => computedResults
    }
  }
}
