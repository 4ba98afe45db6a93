package com.eb.data.batch.impl

import com.eb.data.BatchTestSupport._
import org.junit.Assert.assertEquals
import org.junit.Test

/** The batches that write parquet only, run by their main objects on the sample events. */
class ParquetBatchesTest {

  private lazy val dir = workDir("parquet-batches")

  @Test
  def empathizeCountsQueriesPerDaySiteFiltersAndQuery(): Unit = {
    EmpathizeBatchMainClass.main(args(dir)(s"--empathize.output-path=$dir/empathize"))
    val rows = parquet(s"$dir/empathize")
    // The upper-case QUERY sink counts, the ignored user's query counts, the load test does not.
    assertEquals(3, row(rows, "siteId" -> "acme", "mmdd" -> "1201", "query" -> "red shoes")("count"))
    assertEquals(2, row(rows, "siteId" -> "acme", "mmdd" -> "1202", "query" -> "red shoes")("count"))
    assertEquals(Map("lang" -> "en", "store" -> "london"), row(rows, "siteId" -> "zeta", "mmdd" -> "1201")("pivots"))
    assertEquals(9, rows.size)
  }

  @Test
  def sessionEngagementSummarisesIdentifiedSessions(): Unit = {
    SessionEngagementBatchMainClass.main(args(dir)(s"--session-engagement.output-path=$dir/session-engagement"))
    val rows = parquet(s"$dir/session-engagement")
    val s1 = row(rows, "session" -> "s1")
    assertEquals(Seq(3L, 2L, 1L, 2L, 1L, 1L, 1L, 1L), Seq("queryCount", "clickCount", "add2cartCount", "queryCountNoDefault",
      "clickCountNoDefault", "add2CartCountNoDefault", "queryCountNoResults", "firstPageCount").map(s1))
    assertEquals(Seq("new"), s1("userType"))
    assertEquals(Seq("Madrid", "ES", "es", "desktop", "madrid", 0L), Seq("city", "country", "lang", "scope", "store", "sessionDuration").map(s1))
    assertEquals(null, row(rows, "session" -> "s4")("queryCountNoDefault"))
    assertEquals("", row(rows, "session" -> "s6")("scope"))
    // u3 is an ignored user and s9 a load test: neither has a row.
    assertEquals(Set("s1", "s2", "s4", "s5", "s6", "s7", "s8"), rows.map(_("session")).toSet)
  }

  @Test
  def synonymizePairsNoResultQueriesWithTheNextResultQuery(): Unit = {
    SynonymizeBatchMainClass.main(args(dir)(s"--synonymize.output-path=$dir/synonymize"))
    val rows = parquet(s"$dir/synonymize")
    // s1 clicks p2 after the pair, s2 goes on to another query ("-"), s4 clicks p1.
    assertEquals(Set(("1201", "p2"), ("1201", "-"), ("1202", "p1")), rows.map(r => (r("mmdd"), r("productId"))).toSet)
    rows.foreach { r =>
      assertEquals(("blue hat", "blue cap", 1, 1), (r("query"), r("nextQuery"), r("sessionCount"), r("userCount")))
    }
  }

  @Test
  def synonymizeGoesOnAfterAPairAndCountsEachSessionOnce(): Unit = {
    // u1 clicks p1 twice after one pair; u2 makes a second pair after the first
    val input = workDir("synonymize-sessions", Seq(query("u1", "s1", 0, "bots", 0), query("u1", "s1", 1, "boots", 5), click("u1", "s1", 2, "p1"),
      click("u1", "s1", 3, "p1"), query("u2", "s2", 0, "shoos", 0), query("u2", "s2", 1, "shoes", 5), click("u2", "s2", 2, "p2"),
      query("u2", "s2", 3, "bots", 0), query("u2", "s2", 4, "boots", 5), click("u2", "s2", 5, "p1")))
    SynonymizeBatchMainClass.main(args(input)(s"--synonymize.output-path=$input/synonymize"))
    assertEquals(Set(("bots", "boots", "p1", 2, 2), ("shoos", "shoes", "p2", 1, 1)), parquet(s"$input/synonymize")
      .map(r => (r("query"), r("nextQuery"), r("productId"), r("sessionCount"), r("userCount"))).toSet)
  }

  @Test
  def topClickedCountsClicksPerProduct(): Unit = {
    TopClickedBatchMainClass.main(args(dir)(s"--top-clicked.output-path=$dir/top-clicked"))
    val rows = parquet(s"$dir/top-clicked")
    assertEquals(2, row(rows, "productId" -> "p1", "mmdd" -> "1201")("clickCount"))
    assertEquals(1, row(rows, "productId" -> "p7")("clickCount"))
    assertEquals(Map("lang" -> "es", "scope" -> "desktop", "store" -> "madrid"), row(rows, "productId" -> "p3")("pivots"))
    assertEquals(5, rows.size)
  }
}
