// Stand-in for Google Cloud Storage's JSON API: lists the objects of a bucket
// (GET /storage/v1/b/<bucket>/o?prefix=..) from the files below a local folder, one sub-folder a
// bucket. GCSHandler reaches it when the gcs.host system property names it.
package com.eb.data.stubs

import java.nio.file.Path


class GcsStandIn(listenPort: Int, root: Path) {
  private val ListPath = "/storage/v1/b/([^/]+)/o/?".r

  private val server = new HttpStandIn(listenPort)(exchange => exchange.getRequestURI.getPath match {
    case ListPath(bucket) =>
      val query = HttpStandIn.params(exchange.getRequestURI.getRawQuery)
      val names = HttpStandIn.objectNames(root, bucket, query.getOrElse("prefix", ""), query.get("maxResults"))
      (200, "application/json", names.map(name => s"""{"kind":"storage#object","bucket":"$bucket","name":"$name"}""")
        .mkString("""{"kind":"storage#objects","items":[""", ",", "]}"))
    case other => (404, "application/json", s"""{"error":{"code":404,"message":"$other"}}""")
  })

  def port: Int = server.port

  def stop(): Unit = server.stop()
}
