/*
 * Builds a Spark UDF that, for each row, asks an HTTP endpoint which configuration a user is
 * assigned in an experiment and returns the response's "configuration_id" as a string; the UDF
 * captures the endpoint and delegates each row to retrieveConfigId.
 */
package com.eb.data.batch.mvt.impl

import com.google.gson.JsonParser
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.udf
import scalaj.http.Http

object ExperimentAssignment {

  /**
   * Used in milliseconds as both the connect and read timeout.
   */
  val ResponseTimeout = 5000

  def generateRetrieveConfigIdUDF(coinTossEndpoint: String): UserDefinedFunction = {
    udf((siteId: String, experimentId: String, userId: String) => retrieveConfigId(siteId, experimentId, userId, coinTossEndpoint))
  }

  def retrieveConfigId(siteId: String, experimentId: String, userId: String, coinTossEndpoint: String): String = {
    val httpResponse = Http(s"$coinTossEndpoint/$siteId/ExperimentAssignment?experiment_id=$experimentId&user_id=$userId")
      .timeout(ResponseTimeout, ResponseTimeout)
      .asString

    // A non-2xx status throws, which fails the Spark task instead of returning a value.
    if (httpResponse.is2xx) {
      val configId = new JsonParser().parse(httpResponse.body).getAsJsonObject.get("configuration_id")
      // A response without "configuration_id" yields an empty string rather than null.
      if (configId == null) "" else configId.getAsString
    } else {
      throw new Exception("Ongoing issue with endpoint %s - code {%s}".format(coinTossEndpoint, httpResponse.code))
    }
  }
}
