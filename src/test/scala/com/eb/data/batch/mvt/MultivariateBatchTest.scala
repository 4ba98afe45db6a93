package com.eb.data.batch.mvt

import com.eb.data.BatchTestSupport._
import com.eb.data.stubs.{CoinTossStandIn, HttpStandIn}
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.{AfterClass, Test}

/** The categoryEqualize experiment on category c1 of acme, with the coin-toss stand-in. */
class MultivariateBatchTest {
  import MultivariateBatchTest._

  private def run(endpoint: String, experimentType: String = "categoryEqualize"): Unit = MultivariateBatchMainClass.main(args(dir, mongo)(
    s"--mvt.experiment-type=$experimentType", "--mvt.experiment-id=exp1", "--mvt.instance-id=acme", "--mvt.scope-filter=c1",
    "--mvt.starting-datetime=2026-12-01T00:00:00Z", "--mvt.ending-datetime=2026-12-03T00:00:00Z",
    s"--mvt.coin-toss-endpoint=$endpoint", s"--mvt.output-path=$dir/mvt", "--mvt.mongo-collection=mvt"))

  @Test
  def categoryEqualizeCountsBrowseEventsPerAssignedConfiguration(): Unit = {
    val coinToss = new CoinTossStandIn(0)
    // the second run deletes the experiment's documents and writes them anew
    val docs = try runTwice(mongo, "mvt")(run(s"http://localhost:${coinToss.port}")) finally coinToss.stop()
    val u1 = doc(docs, "config_id" -> CoinTossStandIn.configuration("exp1", "u1"), "date" -> Day1)
    assertEquals(Seq(1L, 1L, 1L, 1L, 0L, 1L, 0L, 1L, 30.5, "EUR", 1L), Seq("view_count", "click_count", "add2cart_count", "checkout_count",
      "wishlist_count", "success_count", "no_results_count", "unique_users", "revenue_sum", "currency", "transaction_count").map(u1.get))
    val u2 = doc(docs, "config_id" -> CoinTossStandIn.configuration("exp1", "u2"), "date" -> Day1)
    assertEquals(Seq(1L, 1L, 0L, 1L, 1L), Seq("view_count", "click_count", "success_count", "wishlist_count", "no_results_count").map(u2.get))
    // u4 browsed c2 only and u3 is an ignored user
    assertEquals(3, docs.size)
    assertEquals("exp1", row(parquet(s"$dir/mvt"), "mmdd" -> "1202")("experimentId"))
  }

  @Test
  def refusesOtherExperimentTypesAndFailedCoinTosses(): Unit = {
    assertTrue(failure(run("http://localhost:1", "targetMetric")).getCause.isInstanceOf[IllegalArgumentException])
    val unavailable = new HttpStandIn(0)(_ => (503, "text/plain", "unavailable"))
    val thrown = try failure(run(s"http://localhost:${unavailable.port}")) finally unavailable.stop()
    assertTrue(thrown.getCause.getMessage.contains("Ongoing issue with endpoint"))
  }
}

object MultivariateBatchTest {
  private lazy val dir = workDir("mvt")
  private lazy val mongo = startMongo()

  @AfterClass
  def stopMongo(): Unit = mongo.shutdownNow()
}
