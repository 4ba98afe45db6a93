package com.eb.data.batch.writer.cloud.credentials

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

import com.amazonaws.services.simplesystemsmanagement.AWSSimpleSystemsManagementClientBuilder
import com.amazonaws.services.simplesystemsmanagement.model.GetParameterRequest

object CredentialsHandler {

  val UserParameter = "user"
  val PasswordParameter = "password"

  /**
   * mongodb://user:password@dbHost/?ssl=..., with the user and password read from the AWS SSM
   * parameters <ssmPath>/user and <ssmPath>/password. A null or empty ssmPath gives the URI
   * without credentials.
   */
  def getMongoUri(dbHost: String, ssmPath: String, options: java.util.Map[String, String]): String = {
    val ssl = options.getOrDefault("ssl", "false")
    if (ssmPath == null || ssmPath.isEmpty) s"mongodb://$dbHost/?ssl=$ssl"
    else {
      val ssm = AWSSimpleSystemsManagementClientBuilder.defaultClient()
      def parameter(name: String): String = URLEncoder.encode(ssm.getParameter(new GetParameterRequest()
        .withName(s"${ssmPath.stripSuffix("/")}/$name").withWithDecryption(true)).getParameter.getValue, StandardCharsets.UTF_8.name)
      s"mongodb://${parameter(UserParameter)}:${parameter(PasswordParameter)}@$dbHost/?ssl=$ssl"
    }
  }
}
