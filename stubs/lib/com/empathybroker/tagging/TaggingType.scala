// Stand-in for the tagging library's TaggingType, which no registry serves: the click tagging
// types that click events carry as an int in fields.type.
package com.empathybroker.tagging

sealed abstract class TaggingType(val getValue: Int)

object TaggingType {
  case object AUTOCOMPLETE extends TaggingType(0)
  case object SPONSORED extends TaggingType(1)
  case object BANNER extends TaggingType(2)
  case object ORGANIC extends TaggingType(3)
  case object DIRECT_LINK extends TaggingType(4)
}
