// Stand-in for the configuration library's JsonConfigurationDAO, which no registry serves: turns
// a stored JSON document into a Configuration, objects as LinkedTreeMaps and numbers as Doubles.
package es.colbenson.sb.config.impl

import java.nio.charset.StandardCharsets

import com.google.gson.{JsonElement, JsonParser}
import es.colbenson.sb.config.Configuration
import shade.com.google.shadegson.shadeinternal.LinkedTreeMap

import scala.collection.JavaConverters._

class JsonConfigurationDAO {

  def read(data: Array[Byte]): Configuration =
    new Configuration(toValue(JsonParser.parseString(new String(data, StandardCharsets.UTF_8))).asInstanceOf[LinkedTreeMap[String, AnyRef]])

  private def toValue(element: JsonElement): AnyRef =
    if (element.isJsonObject) {
      val map = new LinkedTreeMap[String, AnyRef]
      element.getAsJsonObject.entrySet.asScala.foreach(entry => map.put(entry.getKey, toValue(entry.getValue)))
      map
    } else if (element.isJsonArray) element.getAsJsonArray.asScala.map(toValue).toList.asJava
    else if (element.isJsonNull) null
    else {
      val primitive = element.getAsJsonPrimitive
      if (primitive.isNumber) java.lang.Double.valueOf(primitive.getAsDouble)
      else if (primitive.isBoolean) java.lang.Boolean.valueOf(primitive.getAsBoolean)
      else primitive.getAsString
    }
}
