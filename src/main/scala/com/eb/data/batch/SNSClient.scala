/*
 * Publishes text messages to named SNS topics, turning each topic name into an ARN by a
 * create-topic call on first use and caching it per instance. Credentials and region are set
 * through chained setters that return the same instance. They only take effect if set before the
 * first send, because the SNS client is built lazily on first use. SNSCredentials assumes an STS
 * role when both role ARN and session name are set, and otherwise uses the default provider chain.
 */
package com.eb.data.batch

import com.amazonaws.auth._
import com.amazonaws.regions.Regions
import com.amazonaws.services.sns.AmazonSNSClientBuilder
import com.amazonaws.services.sns.model.{CreateTopicRequest, PublishRequest}
import com.google.common.base.Preconditions

import scala.collection.mutable

class SNSClient() extends Serializable {

  private var _snsCredentials: SNSCredentials = new SNSCredentials()
  private var _region: String = Regions.EU_WEST_1.getName
  private val _topicArns: mutable.Map[String, String] = mutable.Map[String, String]()

  def withCredentials(snsCredentials: SNSCredentials): SNSClient = {
    require(snsCredentials != null)

    _snsCredentials = snsCredentials
    this
  }

  def withRegion(region: String): SNSClient = {
    _region = Preconditions.checkNotNull(region)
    this
  }

  /**
   * Built once, from whatever credentials and region are current at first access; later
   * withCredentials or withRegion calls do not rebuild it.
   */
  private lazy val amazonSNS = AmazonSNSClientBuilder.standard()
    .withCredentials(_snsCredentials.getAWSCredentialsProvider)
    .withRegion(_region)
    .build();

  def sendNotification(topicName: String, message: String): Unit = {
    // The cache is per instance and unsynchronized, so each new SNSClient makes its own
    // create-topic call per topic name.
    if (!_topicArns.contains(topicName)) {
      _topicArns.put(topicName, createTopic(topicName))
    }

    val topicArn: String = _topicArns(topicName)
    val publishRequest = new PublishRequest().withTopicArn(topicArn).withMessage(message)

    amazonSNS.publish(publishRequest)
  }

  private def createTopic(topicName: String): String = {
    val createTopicRequest = new CreateTopicRequest(topicName)
    val createTopicResult = amazonSNS.createTopic(createTopicRequest)
    createTopicResult.getTopicArn
  }
}

class SNSCredentials() extends Serializable {

  private var _roleArn: String = ""
  private var _roleSessionName = ""

  def setCredentials(roleArn: String, roleSessionName: String): SNSCredentials = {
    require(roleArn != null && !roleArn.isEmpty)
    require(roleSessionName != null && !roleSessionName.isEmpty)

    _roleArn = roleArn
    _roleSessionName = roleSessionName
    this
  }

  def getAWSCredentialsProvider: AWSCredentialsProvider = {
    // Both fields start empty, so the STS role is used only after setCredentials has run.
    if (!_roleArn.isEmpty && !_roleSessionName.isEmpty) {
      new STSAssumeRoleSessionCredentialsProvider.Builder(_roleArn, _roleSessionName).build()
    } else {
      new DefaultAWSCredentialsProviderChain()
    }
  }
}
