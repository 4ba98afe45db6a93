// Stand-in for the MVT coin-toss endpoint: GET /<siteId>/ExperimentAssignment?experiment_id=..&user_id=..
// answers {"configuration_id": "config-1"} or "config-2", chosen from the hash of experiment and
// user ids, so a user keeps one configuration per experiment. Any other path answers 404.
package com.eb.data.stubs

class CoinTossStandIn(listenPort: Int) {
  private val server = new HttpStandIn(listenPort)(exchange => {
    val params = HttpStandIn.params(exchange.getRequestURI.getRawQuery)
    if (!exchange.getRequestURI.getPath.endsWith("/ExperimentAssignment") || !params.contains("user_id"))
      (404, "application/json", """{"error":"not found"}""")
    else (200, "application/json", s"""{"configuration_id": "${CoinTossStandIn.configuration(params.getOrElse("experiment_id", ""), params("user_id"))}"}""")
  })

  def port: Int = server.port

  def stop(): Unit = server.stop()
}

object CoinTossStandIn {
  def configuration(experimentId: String, userId: String): String =
    s"config-${Math.floorMod(s"$experimentId:$userId".hashCode, 2) + 1}"
}
