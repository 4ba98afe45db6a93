package com.eb.data.batch.config

/**
 * Daily or hourly output. Spring binds it from a property value such as HOURLY through valueOf.
 */
sealed abstract class AggregationMode extends Serializable

object AggregationMode {
  case object DAILY extends AggregationMode
  case object HOURLY extends AggregationMode

  def valueOf(name: String): AggregationMode = name.trim.toUpperCase match {
    case "DAILY" => DAILY
    case "HOURLY" => HOURLY
  }
}
