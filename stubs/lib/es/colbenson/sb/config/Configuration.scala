// Stand-in for the configuration library's Configuration, which no registry serves: one site's
// configuration, read from its JSON document.
package es.colbenson.sb.config

class Configuration(values: java.util.Map[String, AnyRef]) extends Serializable {
  /** The value under key: a LinkedTreeMap for a JSON object, a Double for a number, or null. */
  def getValue(key: String): AnyRef = values.get(key)
}
