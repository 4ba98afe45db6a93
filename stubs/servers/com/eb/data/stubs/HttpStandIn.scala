// Helper of the local stand-ins for outside servers (AWS, Cloud Storage, coin toss): one JDK HTTP
// server on localhost that answers each request with the handler's (status, content type, body);
// with tls, HTTPS with the self-signed certificate of stubs/resources/stand-in-tls.p12.
package com.eb.data.stubs

import java.net.{InetAddress, InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets.UTF_8

import java.nio.file.{Files, Path}
import java.security.KeyStore

import com.sun.net.httpserver.{HttpExchange, HttpServer, HttpsConfigurator, HttpsServer}
import javax.net.ssl.{KeyManagerFactory, SSLContext}

import scala.collection.JavaConverters._
import scala.io.Source

class HttpStandIn(listenPort: Int, tls: Boolean = false)(handler: HttpExchange => (Int, String, String)) {
  private val address = new InetSocketAddress(InetAddress.getLoopbackAddress, listenPort)
  private val server = if (!tls) HttpServer.create(address, 0) else {
    val keyStore = KeyStore.getInstance("PKCS12")
    keyStore.load(getClass.getResourceAsStream("/stand-in-tls.p12"), "stand-in".toCharArray)
    val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
    keyManagers.init(keyStore, "stand-in".toCharArray)
    val context = SSLContext.getInstance("TLS")
    context.init(keyManagers.getKeyManagers, null, null)
    val https = HttpsServer.create(address, 0)
    https.setHttpsConfigurator(new HttpsConfigurator(context))
    https
  }
  server.createContext("/", (exchange: HttpExchange) => {
    val (status, contentType, body) = handler(exchange)
    val bytes = body.getBytes(UTF_8)
    exchange.getResponseHeaders.add("Content-Type", contentType)
    exchange.sendResponseHeaders(status, if (bytes.isEmpty) -1 else bytes.length)
    if (bytes.nonEmpty) exchange.getResponseBody.write(bytes)
    exchange.close()
  })
  server.start()

  /** The port listened on: listenPort, or the one the system chose for 0. */
  def port: Int = server.getAddress.getPort

  def stop(): Unit = server.stop(0)
}

object HttpStandIn {
  /** Decoded parameters of a query string or form body, e.g. "a=1&b=x%20y". */
  def params(encoded: String): Map[String, String] = Option(encoded).getOrElse("").split('&').filter(_.contains('='))
    .map(_.split("=", 2)).map(kv => URLDecoder.decode(kv(0), UTF_8) -> URLDecoder.decode(kv(1), UTF_8)).toMap

  def body(exchange: HttpExchange): String = Source.fromInputStream(exchange.getRequestBody, UTF_8.name).mkString

  /** The sorted names of the files below root/bucket that start with prefix, at most max of them. */
  def objectNames(root: Path, bucket: String, prefix: String, max: Option[String]): List[String] = {
    val bucketDir = root.resolve(bucket)
    if (!Files.isDirectory(bucketDir)) Nil else Files.walk(bucketDir).iterator.asScala.filter(Files.isRegularFile(_))
      .map(bucketDir.relativize(_).toString).filter(_.startsWith(prefix)).toList.sorted.take(max.map(_.toInt).getOrElse(1000))
  }
}
