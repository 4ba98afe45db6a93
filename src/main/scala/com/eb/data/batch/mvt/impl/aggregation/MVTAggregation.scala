/*
 * Contract for aggregations that turn a base dataset into named output DataFrames.
 */
package com.eb.data.batch.mvt.impl.aggregation

import org.apache.spark.sql.{DataFrame, Dataset, Row}

trait MVTAggregation extends Serializable {
  def getAggregatedDF(baseDS: Dataset[Row]): Map[String, DataFrame]
}
