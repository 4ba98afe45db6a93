package com.eb.data.batch.config

/**
 * Search or browse events. Spring binds it from a property value such as BROWSE through valueOf.
 */
sealed abstract class NavigationMode extends Serializable

object NavigationMode {
  case object SEARCH extends NavigationMode
  case object BROWSE extends NavigationMode

  def valueOf(name: String): NavigationMode = name.trim.toUpperCase match {
    case "SEARCH" => SEARCH
    case "BROWSE" => BROWSE
  }
}
