package com.eb.data

import java.nio.file.{Files, Path}
import java.time.ZonedDateTime

import com.eb.data.batch.writer.cloud.credentials.CredentialsHandler
import com.eb.data.batch.{Batch, SNSClient, SNSCredentials}
import com.eb.data.io.model.EventParse
import com.eb.data.io.schema.Schemas
import com.eb.data.stubs.{AwsStandIn, GcsStandIn}
import org.apache.spark.sql.Row
import org.junit.Assert.{assertEquals, assertNull, assertTrue}
import org.junit.{AfterClass, BeforeClass, Test}

import scala.collection.JavaConverters._

/** The calls offered to other code, against the AWS and Cloud Storage stand-ins. */
class CallsOfferedTest {
  import CallsOfferedTest._

  @Test
  def eventParseGivesARowInEventSchemaOrder(): Unit = {
    val row = EventParse.parse(BatchTestSupport.SampleEvents.head)
    def field(name: String) = row.get(Schemas.eventSchema.fieldIndex(name))
    assertEquals(Seq("2026", "12", "01", "09", "1201", "120109", "query", "acme", 1796115600000L, "cfg-a"),
      Seq("yyyy", "mm", "dd", "hh", "mmdd", "mmddhh", "sink", "siteId", "timestamp", "configId").map(field))
    assertEquals(Map("q" -> "red shoes", "q_normalized" -> "red shoes", "q_tokenized" -> "red,shoes", "totalHits" -> "12", "page" -> "1",
      "user" -> "u1", "session" -> "s1"), field("fields"))
    assertEquals(Map("lang" -> "es", "scope" -> "desktop", "store" -> "madrid"), field("filters"))
    assertEquals(Seq("|lang:es|", "|lang:es||store:madrid|", "|lang:es||scope:desktop||store:madrid|"), field("filtersLst").asInstanceOf[Array[String]].toSeq)
    assertEquals((Map("user_type" -> "new", "origin" -> "default"), Map("city" -> "Madrid", "country" -> "ES")), (field("extraFields"), field("geo_ip")))
    assertEquals(Seq("red", "blue"), field("facets").asInstanceOf[Map[String, Array[String]]]("color").toSeq)
    val categories = EventParse.parse(BatchTestSupport.SampleEvents(1)).get(Schemas.eventSchema.fieldIndex("attributes")).asInstanceOf[Row].getAs[Seq[Seq[Map[String, String]]]](1)
    assertEquals("Red shoes", categories.head(1)("name"))
    assertNull(EventParse.parse("""{"sink":"query","instance":"acme","data":{"ip":"-","config_id":"c"}}"""))
  }

  @Test
  def snsClientCreatesATopicOnceAndPublishesEachMessageInItsRegion(): Unit = {
    val client = new SNSClient().withCredentials(new SNSCredentials()).withRegion("us-east-1")
    client.sendNotification("batches", "EmpathizeBatch done")
    client.sendNotification("batches", "OriginBatch done")
    assertEquals(Seq("batches"), aws.topicsCreated)
    assertEquals(Seq("EmpathizeBatch done", "OriginBatch done"), aws.published.map(_._2))
    assertTrue(aws.published.forall(_._1.endsWith(":batches")))
    // sent to the endpoint of the region given, not of the default eu-west-1
    assertEquals(Seq.fill(3)("localhost:4566"), aws.snsHosts)
  }

  @Test
  def getExistingPathsKeepsThePartitionsThatHoldObjects(): Unit = {
    val batch = new Batch {}
    val from = ZonedDateTime.parse("2026-12-01T09:00:00Z")
    for (scheme <- Seq("s3", "gs")) assertEquals(Seq("09", "11").map(hour => s"$scheme://events/in/yyyy=2026/mmddhh=1201$hour"),
      batch.getExistingPaths(s"$scheme://events/in/", batch.MmDdHhPartitioning, from, from.plusHours(4)).toList)
  }

  @Test
  def credentialsHandlerReadsTheMongoUserAndPasswordFromSsm(): Unit = {
    assertEquals("mongodb://batch:p%40ss%2Fword@db.local:27017/?ssl=true",
      CredentialsHandler.getMongoUri("db.local:27017", "/eb/mongo", Map("ssl" -> "true").asJava))
    assertEquals("mongodb://db.local:27017/?ssl=false", CredentialsHandler.getMongoUri("db.local:27017", "", Map("ssl" -> "false").asJava))
  }
}

object CallsOfferedTest {
  /** One bucket "events" with objects in the 09 and 11 hour partitions of 2026-12-01. */
  private val cloudRoot: Path = {
    val root = Files.createTempDirectory("cloud")
    for (hour <- Seq("09", "11"))
      Files.write(Files.createDirectories(root.resolve(s"events/in/yyyy=2026/mmddhh=1201$hour")).resolve("part-0.parquet"), Array[Byte](1))
    root
  }
  private val aws = new AwsStandIn(4566, Map("/eb/mongo/user" -> "batch", "/eb/mongo/password" -> "p@ss/word"), cloudRoot)
  private val gcs = new GcsStandIn(0, cloudRoot)

  @BeforeClass
  def pointGcsHandlerAtItsStandIn(): Unit = System.setProperty("gcs.host", s"http://localhost:${gcs.port}")

  @AfterClass
  def stopStandIns(): Unit = {
    aws.stop()
    gcs.stop()
  }
}
