package com.eb.data.batch.writer

import com.eb.data.BatchTestSupport._
import org.apache.curator.framework.CuratorFrameworkFactory
import org.apache.curator.retry.RetryOneTime
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.{AfterClass, Test}

/**
 * Distribution, TermSuccess, Related and Keyword in each of their modes, run by their main
 * objects on the sample events, with Mongo and a ZooKeeper that holds acme's statistics config
 * (queryCountThreshold 1.0) and none for zeta.
 */
class ModeBatchesTest {
  import ModeBatchesTest._

  private def distribution(collection: String, batchArgs: String*) = runTwice(mongo, collection)(
    DistributionBatchMainClass.main(args(dir, mongo)(Seq(s"--distribution.full-output-path=$dir/$collection",
      s"--distribution.search-mongo-collection=$collection", s"--distribution.browse-mongo-collection=$collection") ++ batchArgs: _*)))

  @Test
  def distributionSearchDaily(): Unit = {
    val docs = distribution("search_daily")
    val acme = doc(docs, "date" -> Day1, "lang" -> "es")
    assertEquals(Seq(8L, 7L, 2L, 4L, 3L, 2L, 2L, 1L, 1L, 1L, 16L, 1L, 1L, 2L), Seq("query_count", "query_count_identified",
      "no_results_count", "click_count", "success_count", "unique_users", "unique_sessions", "unique_new_users", "transaction_count",
      "apicall_count", "terms_count", "autocomplete_count", "sponsored_count", "organic_count").map(acme.get))
    assertEquals((30.5, "EUR", null), (acme.get("revenue_sum"), acme.get("currency"), acme.get("banner_count")))
    assertEquals(4, docs.size)
    assertEquals(1L, row(parquet(s"$dir/search_daily"), "siteId" -> "zeta", "mmdd" -> "1201")("directCount"))
  }

  @Test
  def distributionSearchHourly(): Unit = {
    val docs = distribution("search_hourly", "--distribution.aggregation-mode=HOURLY")
    assertEquals(Seq(3L, 4L, 1L), Seq(9, 10, 15).map(hour => doc(docs, "date" -> Day1, "lang" -> "es", "hour_of_day" -> hour).get("query_count")))
    assertEquals(7, docs.size)
    assertEquals(9, row(parquet(s"$dir/search_hourly"), "mmddhh" -> "120109", "siteId" -> "zeta")("hourOfDay"))
  }

  @Test
  def distributionBrowseDaily(): Unit = {
    val docs = distribution("browse_daily", "--distribution.navigation-mode=BROWSE")
    val acme = doc(docs, "date" -> Day1)
    assertEquals(Seq(4L, 3L, 1L, 2L, 1L, 1L, 1L, 1L, 3L, 1L), Seq("view_count", "view_count_identified", "no_results_count", "click_count",
      "success_count", "wishlist_count", "add2cart_count", "checkout_count", "unique_users", "unique_new_users").map(acme.get))
    assertEquals(2, docs.size)
    assertEquals(1L, row(parquet(s"$dir/browse_daily"), "mmdd" -> "1202")("viewCount"))
  }

  @Test
  def distributionRefusesHourlyBrowse(): Unit = {
    val thrown = failure(DistributionBatchMainClass.main(args(dir, mongo)("--distribution.navigation-mode=BROWSE",
      "--distribution.aggregation-mode=HOURLY")))
    assertEquals("Invalid combination of aggregation mode and navigation mode", thrown.getCause.getMessage)
  }

  @Test
  def termSuccessDailyKeepsQueriesAboveTheSiteThreshold(): Unit = {
    val docs = termSuccessDaily
    val redShoes = doc(docs, "canonical_query" -> "red shoes", "date" -> Day1)
    assertEquals(Seq(3L, 2L, 2L, 1L, 1L, 3L, 2L), Seq("query_count", "click_count", "success_count", "add2cart_count", "checkout_count",
      "query_count_results", "first_page_count").map(redShoes.get))
    assertEquals(("red shoes", java.util.Arrays.asList("red", "shoes")), (redShoes.get("terms"), redShoes.get("keywords")))
    assertEquals(Seq(1L, 1L, 1L), Seq("wishlist_count", "sponsored_count", "next_pages_count").map(doc(docs, "canonical_query" -> "blue cap").get))
    assertEquals(2L, doc(docs, "canonical_query" -> "blue hat", "date" -> Day2, "has_results" -> false).get("query_count_no_results"))
    // acme: green cap (1 query) and blue cap on 12-02 (1) are not above 1.0; zeta, with no config,
    // is not above the default threshold 2.
    assertEquals(5, docs.size)
    assertEquals(Set("acme"), Seq("1201", "1202").flatMap(mmdd => parquet(s"$dir/term-success/yyyy=2026/mmdd=$mmdd")).map(_("siteId")).toSet)
  }

  @Test
  def termSuccessHourlyKeepsTheGroupsOfItsDailyQueries(): Unit = {
    termSuccessDaily
    val docs = runTwice(mongo, "term_success_hourly")(TermSuccessBatchMainClass.main(args(dir, mongo, zookeeper)(termSuccessArgs :+
      "--term-success.aggregation-mode=HOURLY": _*)))
    assertEquals(Seq(1L, 1L, 1L, 1L), Seq("query_count", "click_count", "add2cart_count", "checkout_count")
      .map(doc(docs, "canonical_query" -> "red shoes", "date" -> Day1, "hour_of_day" -> 9).get))
    assertEquals(Set(9, 10, 15), docs.filter(_.get("canonical_query") == "red shoes").filter(_.get("date") == Day1).map(_.get("hour_of_day")).toSet)
    assertTrue(!docs.exists(_.get("canonical_query") == "green cap"))
    assertEquals(12, docs.size)
    assertEquals(1L, row(parquet(s"$dir/term-success/yyyy=2026/mmddhh=120115"), "canonicalQuery" -> "red shoes")("clickCount"))
  }

  @Test
  def relatedCountsProductsOfTermSuccessQueries(): Unit = {
    termSuccessDaily
    val docs = runTwice(mongo, "related")(RelatedBatchMainClass.main(args(dir, mongo)(s"--term-success.output-path=$dir/term-success/",
      s"--related.output-path=$dir/related", "--related.mongo-collection=related")))
    val p1 = doc(docs, "canonical_query" -> "red shoes", "product_id" -> "p1", "date" -> Day1)
    assertEquals(Seq(2L, 1L, 1L, "http://acme/p1", "Red shoe"), Seq("click_count", "add2cart_count", "checkout_count", "url", "title").map(p1.get))
    assertEquals(1L, doc(docs, "product_id" -> "p2").get("wishlist_count"))
    // green cap and zeta's black boots are not in the term-success output
    assertEquals(3, docs.size)
    assertEquals(1L, row(parquet(s"$dir/related"), "mmdd" -> "1202")("clickCount"))
  }

  @Test
  def keywordSumsTheCountersOfQueriesAboveTheSiteThreshold(): Unit = {
    val docs = runTwice(mongo, "keyword")(KeywordBatchMainClass.main(args(dir, mongo, zookeeper)(s"--keyword.output-path=$dir/keyword",
      "--keyword.mongo-collection=keyword", "--keyword.query-count-threshold=1")))
    val red = doc(docs, "keyword" -> "red", "date" -> Day1)
    assertEquals(Seq(3L, 2L, 2L, 1L, 1L), Seq("query_count", "click_count", "success_count", "add2cart_count", "checkout_count").map(red.get))
    // only the lang and store filter sets are kept
    assertEquals(("|lang:es||store:madrid|", java.util.Arrays.asList("|lang:es|", "|lang:es||store:madrid|")), (red.get("filters"), red.get("filters_lst")))
    // zeta falls back to keyword.query-count-threshold 1: kept with 2 queries on 12-01, not with 1 on 12-02
    assertEquals(Set(Day1), docs.filter(_.get("keyword") == "boots").map(_.get("date")).toSet)
    assertEquals(12, docs.size)
    assertEquals(2L, row(parquet(s"$dir/keyword"), "keyword" -> "blue", "hasResults" -> false, "mmdd" -> "1202")("queryCount"))
  }
}

object ModeBatchesTest {
  private lazy val dir = workDir("mode-batches")
  private lazy val mongo = startMongo()
  private lazy val zookeeper = {
    val server = startZookeeper()
    val curator = CuratorFrameworkFactory.newClient(server.getConnectString, new RetryOneTime(100))
    curator.start()
    curator.delete().forPath("/eb/configs/v1/statistics/zeta")
    curator.close()
    server
  }

  private def termSuccessArgs = Seq(s"--term-success.output-path=$dir/term-success/", "--term-success.default-query-count-threshold=2")

  private lazy val termSuccessDaily = runTwice(mongo, "term_success_daily")(TermSuccessBatchMainClass.main(args(dir, mongo, zookeeper)(termSuccessArgs: _*)))

  @AfterClass
  def stopServers(): Unit = {
    mongo.shutdownNow()
    zookeeper.close()
  }
}
