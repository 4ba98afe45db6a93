/*
 * Narrows an event DataFrame to browse-sink rows inside a time window whose category passes
 * matchFields for the scope metric.
 */
package com.eb.data.batch.mvt.impl.filters

import java.time.ZonedDateTime

import com.eb.data.batch.Matchers._
import com.eb.data.io.model.EventConstants._
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.DataFrame

class CategoryEqualizeFilter extends MVTFilter {
  override def getFilteredDS(eventsDS: DataFrame, from: ZonedDateTime, to: ZonedDateTime, scopeMetric: String): DataFrame = {
    // Both time bounds are exclusive, so a row stamped exactly at from or to is dropped.
    eventsDS
      .filter(col(Timestamp) > from.toInstant.toEpochMilli)
      .filter(col(Timestamp) < to.toInstant.toEpochMilli)
      .filter(col(Sink).startsWith("browse"))
      .filter(matchFields(CategoryId, scopeMetric))
  }
}
