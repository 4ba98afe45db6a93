/*
 * Contract for narrowing an event DataFrame by a time window and scope metric string.
 */
package com.eb.data.batch.mvt.impl.filters

import java.time.ZonedDateTime

import org.apache.spark.sql.DataFrame

trait MVTFilter extends Serializable {
  def getFilteredDS(eventsDS: DataFrame, from: ZonedDateTime, to: ZonedDateTime, scopeMetric: String): DataFrame
}
