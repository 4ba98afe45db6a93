package com.eb.data

import java.nio.file.{Files, Path, Paths}

import com.eb.data.stubs.{LocalServers, SampleInput}
import com.mongodb.client.MongoClients
import de.bwaldvogel.mongo.MongoServer
import org.apache.commons.io.FileUtils
import org.apache.curator.test.TestingServer
import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.sql.SparkSession
import org.bson.Document

import scala.collection.JavaConverters._
import scala.io.Source

/** Runs batch main objects on the sample events of stubs/sample, and reads what they wrote. */
object BatchTestSupport {

  lazy val SampleEvents: List[String] = Source.fromFile("stubs/sample/events.jsonl", "UTF-8").getLines.toList

  /** The two days of the sample, as the batches write them into Mongo. */
  val Day1: java.util.Date = java.util.Date.from(java.time.Instant.parse("2026-12-01T00:00:00Z"))
  val Day2: java.util.Date = java.util.Date.from(java.time.Instant.parse("2026-12-02T00:00:00Z"))

  /** A clean folder target/test-work/<name> holding the events (the sample's unless given) as parquet input in input/. */
  def workDir(name: String, events: Seq[String] = SampleEvents): Path = {
    val dir = Paths.get("target", "test-work", name).toAbsolutePath
    FileUtils.deleteDirectory(dir.toFile)
    Files.createDirectories(dir)
    SampleInput.write(events, s"$dir/input/")
    dir
  }

  /** A query (no results at 0 hits) or click of acme, in session s of user u, at 10:<minute> on 2026-12-01. */
  def query(u: String, s: String, minute: Int, q: String, hits: Int): String =
    event("query", u, s, minute, s""""q": "$q", "q_normalized": "$q", "totalHits": "$hits"""")

  def click(u: String, s: String, minute: Int, product: String): String = event("click", u, s, minute, s""""productId": "$product"""")

  private def event(sink: String, u: String, s: String, minute: Int, fields: String) = s"""{"sink": "$sink", "instance": "acme", "data": {
    |"timestamp": ${Day1.getTime + (600 + minute) * 60000L}, "ip": "-", "config_id": "c", "filters": {"lang": "es"}, "filters_lst": ["|lang:es|"],
    |"extra_fields": {}, "geo_ip": {}, "user": "$u", "session": "$s", $fields}}""".stripMargin

  /** Input of 2026-12-01 and 2026-12-02, Mongo and ZooKeeper where given, none otherwise. */
  def args(dir: Path, mongo: MongoServer = null, zookeeper: TestingServer = null)(batchArgs: String*): Array[String] = (Seq(
    s"--input.path=$dir/input/", "--input.date=2026-12-01", "--input.batch-interval-days=2",
    s"--database.uri=localhost:${Option(mongo).map(_.getLocalAddress.getPort).getOrElse(1)}",
    s"--zookeeper.connection-string=${Option(zookeeper).map(_.getConnectString).getOrElse("")}") ++ batchArgs).toArray

  /** The rows of a parquet output, each as a column name to value map. */
  def parquet(path: String): Seq[Map[String, Any]] = {
    val spark = SparkSession.builder.master("local[2]").config("spark.driver.host", "localhost")
      .config("spark.ui.enabled", "false").config("spark.sql.sources.partitionColumnTypeInference.enabled", "false").getOrCreate()
    try {
      val df = spark.read.parquet(path)
      df.collect().map(row => row.getValuesMap[Any](df.columns)).toSeq
    } finally spark.stop()
  }

  /** The one row or document whose fields hold all the given values. */
  def find[R](rows: Seq[R], values: (String, Any)*)(get: (R, String) => Any): R = {
    val found = rows.filter(row => values.forall { case (key, value) => get(row, key) == value })
    assert(found.size == 1, s"${found.size} rows with $values in $rows")
    found.head
  }

  def row(rows: Seq[Map[String, Any]], values: (String, Any)*): Map[String, Any] = find(rows, values: _*)(_.getOrElse(_, null))

  def doc(docs: Seq[Document], values: (String, Any)*): Document = find(docs, values: _*)(_.get(_))

  /** What a run that must fail threw, once the Spark context it left running is stopped. */
  def failure(run: => Unit): Throwable = {
    val thrown = try { run; None } catch { case e: Exception => Some(e) } finally SparkContext.getOrCreate(new SparkConf().setMaster("local[1]").setAppName("stop")).stop()
    thrown.getOrElse(throw new AssertionError("the run did not fail"))
  }

  def startMongo(): MongoServer = LocalServers.startMongo(0)

  def startZookeeper(): TestingServer = {
    val server = new TestingServer()
    LocalServers.seedZookeeper(server.getConnectString, Paths.get("stubs/sample/zookeeper"))
    server
  }

  /** The documents of a collection, without their generated _id. */
  def documents(mongo: MongoServer, database: String, collection: String): Seq[Document] = {
    val client = MongoClients.create(s"mongodb://localhost:${mongo.getLocalAddress.getPort}")
    try client.getDatabase(database).getCollection(collection).find().asScala.map { doc => doc.remove("_id"); doc }.toList
    finally client.close()
  }

  /**
   * Runs the batch twice on the same dates and checks that the second run left each site's
   * collection as the first did; returns the documents of both sites.
   */
  def runTwice(mongo: MongoServer, collection: String)(run: => Unit): Seq[Document] = {
    def all = Seq("sb_acme", "sb_zeta").flatMap(documents(mongo, _, collection))
    run
    val first = all
    run
    assert(all.size == first.size && all.toSet == first.toSet, s"a rerun changed $collection: $first, then $all")
    first
  }
}
