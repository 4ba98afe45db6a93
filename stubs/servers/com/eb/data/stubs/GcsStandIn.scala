// Stand-in for Google Cloud Storage's JSON API: lists the objects of a bucket
// (GET /storage/v1/b/<bucket>/o?prefix=..) from the files below a local folder, one sub-folder a
// bucket. GCSHandler reaches it when the gcs.host system property names it.
package com.eb.data.stubs

import java.nio.file.{Files, Path}

import scala.collection.JavaConverters._

class GcsStandIn(listenPort: Int, root: Path) {
  private val ListPath = "/storage/v1/b/([^/]+)/o/?".r

  private val server = new HttpStandIn(listenPort)(exchange => exchange.getRequestURI.getPath match {
    case ListPath(bucket) =>
      val query = HttpStandIn.params(exchange.getRequestURI.getRawQuery)
      val bucketDir = root.resolve(bucket)
      val names = if (!Files.isDirectory(bucketDir)) List.empty[String] else Files.walk(bucketDir).iterator.asScala
        .filter(Files.isRegularFile(_)).map(bucketDir.relativize(_).toString)
        .filter(_.startsWith(query.getOrElse("prefix", ""))).toList.sorted
        .take(query.get("maxResults").map(_.toInt).getOrElse(1000))
      (200, "application/json", names.map(name => s"""{"kind":"storage#object","bucket":"$bucket","name":"$name"}""")
        .mkString("""{"kind":"storage#objects","items":[""", ",", "]}"))
    case other => (404, "application/json", s"""{"error":{"code":404,"message":"$other"}}""")
  })

  def port: Int = server.port

  def stop(): Unit = server.stop()
}
