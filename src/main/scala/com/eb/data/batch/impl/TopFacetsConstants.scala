/*
 * Holds the counter column lists, batch app name and Spark UDFs for the top-facets batch. The UDFs
 * turn a row's sink string into a 1.0 or 0.0 flag per event type, so a sum of a flag column over
 * rows gives that event's count.
 */
package com.eb.data.batch.impl

import org.apache.spark.sql.functions._
import com.eb.data.io.model.SinkConstants
import com.eb.data.io.schema.SchemaConstants._

object TopFacetsConstants {
  val TopFacetsWriterCounters = List(
    QueryCountMongo,
    ClickCountMongo,
    SuccessCountMongo,
    Add2CartCountMongo,
    WishlistCountMongo,
    CheckoutCountMongo
  )

  val WriterWeightedCounters = List(
    FacetWeightedQueryCountMongo,
    FacetValueWeightedQueryCountMongo,
    FacetWeightedClickCountMongo,
    FacetValueWeightedClickCountMongo,
    FacetWeightedSuccessCountMongo,
    FacetValueWeightedSuccessCountMongo,
    FacetWeightedAdd2CartCountMongo,
    FacetValueWeightedAdd2CartCountMongo,
    FacetWeightedCheckoutCountMongo,
    FacetValueWeightedCheckoutCountMongo,
    FacetWeightedWishlistCountMongo,
    FacetValueWeightedWishlistCountMongo
  )

  val TopFacetsBatchAppName = "TopFacetsBatch"

  val FacetsColumnName = "facets"

  // Spark UDFs
  val GetQueryNumUDF = udf((sink: String) => getEventNum(SinkConstants.Query, sink))

  /**
   * Counts every string across all map values, e.g. Map("a" -> Seq("x","y"), "b" -> Seq("z"))
   * gives 3; an empty map gives 0.
   */
  val GetCountValuesUDF = udf((map: Map[String, Seq[String]]) => map.values.flatten.size)

  val GetClickNumUDF = udf((sink: String) => getEventNum(SinkConstants.Click, sink))
  val GetSuccessNumUDF = udf((sink: String, page: Int) => getSuccessNum(sink, page))
  val GetAdd2cartNumUDF = udf((sink: String) => getEventNum(SinkConstants.Add2Cart, sink))
  val GetCheckoutNumUDF = udf((sink: String) => getEventNum(SinkConstants.Checkout, sink))
  val GetWishlistNumUDF = udf((sink: String) => getEventNum(SinkConstants.Wishlist, sink))

  /**
   * Exact string match; a null sink is unequal under Scala == and gives 0.0.
   */
  def getEventNum(filter: String, sink: String) = if (sink == filter) 1.0 else 0.0
  /**
   * Success means a click on page 1 only, so a click on page 2 gives 0.0.
   */
  def getSuccessNum(sink: String, page: Int) = if (sink == SinkConstants.Click && page == 1) 1.0 else 0.0
}
