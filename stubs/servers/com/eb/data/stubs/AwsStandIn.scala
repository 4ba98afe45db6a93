// Stand-in for AWS SNS (CreateTopic, Publish), SSM Parameter Store (GetParameter) and S3
// (ListObjectsV2 over the files below a local folder, one sub-folder a bucket), on one localhost
// HTTPS port. The AWS SDK reaches it through the endpoints override in stubs/resources, trusting it
// when com.amazonaws.sdk.disableCertChecking is set.
package com.eb.data.stubs

import java.nio.file.Path

import scala.collection.mutable.ListBuffer

class AwsStandIn(listenPort: Int, parameters: Map[String, String], s3Root: Path) {
  /**
   * Topics created, messages published and the host each SNS call was sent to (the endpoints
   * override names us-east-1's localhost and the other regions' 127.0.0.1), in the order received.
   */
  val topicsCreated: ListBuffer[String] = ListBuffer()
  val published: ListBuffer[(String, String)] = ListBuffer()
  val snsHosts: ListBuffer[String] = ListBuffer()

  private val server = new HttpStandIn(listenPort, tls = true)(exchange => synchronized {
    val target = Option(exchange.getRequestHeaders.getFirst("X-Amz-Target")).getOrElse("")
    val body = HttpStandIn.body(exchange)
    if (target == "AmazonSSM.GetParameter") getParameter(body)
    else if (exchange.getRequestMethod == "POST") {
      snsHosts += exchange.getRequestHeaders.getFirst("Host")
      sns(HttpStandIn.params(body))
    }
    else listObjects(exchange.getRequestURI.getPath.stripPrefix("/").takeWhile(_ != '/'), HttpStandIn.params(exchange.getRequestURI.getRawQuery))
  })

  def stop(): Unit = server.stop()

  private def sns(form: Map[String, String]): (Int, String, String) = form.get("Action") match {
    case Some("CreateTopic") =>
      topicsCreated += form("Name")
      (200, "text/xml", s"<CreateTopicResponse><CreateTopicResult><TopicArn>arn:aws:sns:local:000000000000:${form("Name")}</TopicArn></CreateTopicResult></CreateTopicResponse>")
    case Some("Publish") =>
      published += form("TopicArn") -> form("Message")
      (200, "text/xml", s"<PublishResponse><PublishResult><MessageId>${published.size}</MessageId></PublishResult></PublishResponse>")
    case other => (400, "text/xml", s"<ErrorResponse><Error><Code>InvalidAction</Code><Message>$other</Message></Error></ErrorResponse>")
  }

  private def getParameter(body: String): (Int, String, String) = {
    val name = """"Name"\s*:\s*"([^"]*)"""".r.findFirstMatchIn(body).map(_.group(1)).getOrElse("")
    parameters.get(name) match {
      case Some(value) => (200, "application/x-amz-json-1.1", s"""{"Parameter":{"Name":"$name","Type":"SecureString","Value":"$value","Version":1}}""")
      case None => (400, "application/x-amz-json-1.1", s"""{"__type":"ParameterNotFound","message":"$name"}""")
    }
  }

  private def listObjects(bucket: String, query: Map[String, String]): (Int, String, String) = {
    val prefix = query.getOrElse("prefix", "")
    val keys = HttpStandIn.objectNames(s3Root, bucket, prefix, query.get("max-keys"))
    (200, "application/xml", s"<ListBucketResult><Name>$bucket</Name><Prefix>$prefix</Prefix><KeyCount>${keys.size}</KeyCount>" +
      keys.map(key => s"<Contents><Key>$key</Key><Size>0</Size></Contents>").mkString + "<IsTruncated>false</IsTruncated></ListBucketResult>")
  }
}
