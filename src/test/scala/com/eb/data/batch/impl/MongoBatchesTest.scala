package com.eb.data.batch.impl

import com.eb.data.BatchTestSupport._
import com.eb.data.batch.writer.{ConfigBatchMainClass, TopCategoriesBatchMainClass}
import org.junit.Assert.assertEquals
import org.junit.{AfterClass, Test}

/**
 * The batches that write parquet and upsert Mongo, run twice each by their main objects on the
 * sample events: the second run must leave Mongo as the first did.
 */
class MongoBatchesTest {
  import MongoBatchesTest._

  private def run(main: Array[String] => Unit, prefix: String, collection: String) =
    runTwice(mongo, collection)(main(args(dir, mongo)(s"--$prefix.output-path=$dir/$prefix", s"--$prefix.mongo-collection=$collection")))

  @Test
  def nextQueriesKeepsPairsOfSeveralSessionsAndUsers(): Unit = {
    val docs = run(NextQueriesBatchMainClass.main, "next-queries", "next_queries")
    // blue cap -> green cap is seen in one session only.
    assertEquals(Set(("red shoes", "blue hat"), ("blue hat", "blue cap")), docs.map(d => (d.get("query"), d.get("next_query"))).toSet)
    assertEquals(3, docs.size)
    val pair = doc(docs, "query" -> "red shoes", "date" -> Day2)
    assertEquals((2L, 2L, Filters), (pair.get("session_count"), pair.get("user_count"), pair.get("filters")))
    val rows = parquet(s"$dir/next-queries")
    assertEquals(2, row(rows, "query" -> "blue hat", "mmdd" -> "1201")("sessionCount"))
    assertEquals(3, rows.size)
  }

  @Test
  def nextQueriesCountsASessionOnceHoweverOftenItRepeatsThePair(): Unit = {
    // u1 goes from shoes to boots twice in one session, u2 once
    val input = workDir("next-queries-repeats", Seq(query("u1", "s1", 0, "shoes", 5), query("u1", "s1", 1, "boots", 5), query("u1", "s1", 2, "shoes", 5),
      query("u1", "s1", 3, "boots", 5), query("u2", "s2", 0, "shoes", 5), query("u2", "s2", 1, "boots", 5)))
    NextQueriesBatchMainClass.main(args(input, mongo)(s"--next-queries.output-path=$input/next-queries", "--next-queries.mongo-collection=repeats"))
    val pair = row(parquet(s"$input/next-queries"), "query" -> "shoes")
    assertEquals(("boots", 2, 2), (pair("nextQuery"), pair("sessionCount"), pair("userCount")))
  }

  @Test
  def originCountsQueriesPerOrigin(): Unit = {
    val docs = run(OriginBatchMainClass.main, "origin", "origin")
    assertEquals(5L, doc(docs, "origin" -> "default", "date" -> Day1, "lang" -> "es").get("query_count"))
    assertEquals(2L, doc(docs, "origin" -> "search_box").get("query_count"))
    assertEquals(1L, doc(docs, "origin" -> "newsletter").get("query_count"))
    assertEquals(6, docs.size)
    assertEquals(5L, row(parquet(s"$dir/origin"), "origin" -> "default", "siteId" -> "acme", "mmdd" -> "1202")("queryCount"))
  }

  @Test
  def userSessionCountsQueriesUsersAndSessionsPerFilter(): Unit = {
    val docs = run(UserSessionBatchMainClass.main, "user-session", "user_session")
    val acme = doc(docs, "filters" -> "|lang:es|", "date" -> Day1)
    // u3's query is not identified; the load-test query is not read.
    assertEquals(Seq(8L, 7L, 2L, 2L), Seq("query_count", "query_count_identified", "unique_users", "unique_sessions").map(acme.get))
    assertEquals(10, docs.size)
    assertEquals(1L, row(parquet(s"$dir/user-session"), "filters" -> "|lang:en|", "mmdd" -> "1202")("uniqueSessions"))
  }

  @Test
  def configCountsEventsPerConfigId(): Unit = {
    val docs = run(ConfigBatchMainClass.main, "config", "config")
    val cfgA = doc(docs, "config_id" -> "cfg-a", "date" -> Day1)
    assertEquals(Seq(7L, 3L, 2L, 1L, 1L, 1L), Seq("query_count", "click_count", "success_count", "add2cart_count",
      "checkout_count", "wishlist_count").map(cfgA.get))
    assertEquals(("es", "desktop", "madrid"), (cfgA.get("lang"), cfgA.get("scope"), cfgA.get("store")))
    // zero counters are not written
    assertEquals(null, doc(docs, "config_id" -> "cfg-z", "date" -> Day2).get("click_count"))
    assertEquals(1L, row(parquet(s"$dir/config"), "configId" -> "cfg-b")("successCount"))
  }

  @Test
  def topFacetsCountsAndWeighsFacetValues(): Unit = {
    val docs = run(TopFacetsBatchMainClass.main, "top-facets", "top_facets")
    // "red shoes" and its click carry color [red, blue] and size [42]; "blue cap" and its click color [blue].
    val blue = doc(docs, "facet_name" -> "color", "facet_value" -> "blue")
    assertEquals(Seq(2L, 2L, 1L), Seq("query_count", "click_count", "success_count").map(blue.get))
    assertEquals(1 + 1 / 3.0, blue.getDouble("facet_weighted_query_count"), 1e-9)
    assertEquals(1.5, blue.getDouble("facet_value_weighted_click_count"), 1e-9)
    assertEquals(0.5, blue.getDouble("facet_value_weighted_success_count"), 1e-9)
    assertEquals(5, docs.size)
    assertEquals(1.0, row(parquet(s"$dir/top-facets"), "facetName" -> "size", "facetValue" -> "42")("facetValueWeightedQueryCount"))
  }

  @Test
  def topCategoriesCountsEventsPerCategory(): Unit = {
    val docs = run(TopCategoriesBatchMainClass.main, "top-categories", "top_categories")
    val shoes = doc(docs, "category_id" -> "c1")
    assertEquals(Seq(1L, 1L, 1L, 1L, 1L, 1L, 1L), Seq("click_count", "success_count", "add2cart_count", "checkout_count",
      "category_view_count", "click_view_count", "success_view_count").map(shoes.get))
    assertEquals((null, 1, "Shoes"), (shoes.get("parent_id"), shoes.get("level"), shoes.get("category_name")))
    assertEquals(java.util.Arrays.asList("Home", "Shoes", "Red shoes"), doc(docs, "category_id" -> "c11").get("breadcrumb"))
    assertEquals(2, docs.size)
    assertEquals("c1", row(parquet(s"$dir/top-categories"), "categoryId" -> "c11")("parentId"))
  }
}

object MongoBatchesTest {
  private lazy val dir = workDir("mongo-batches")
  private lazy val mongo = startMongo()
  private val Filters = "|lang:es||scope:desktop||store:madrid|"

  @AfterClass
  def stopMongo(): Unit = mongo.shutdownNow()
}
