// Stand-in for the configuration library's JsonConfigurationDAO, which no registry serves: turns
// a stored JSON document into a Configuration through Gson, objects as LinkedTreeMaps and numbers
// as Doubles.
package es.colbenson.sb.config.impl

import java.nio.charset.StandardCharsets

import com.google.gson.Gson
import es.colbenson.sb.config.Configuration

class JsonConfigurationDAO {

  def read(data: Array[Byte]): Configuration =
    new Configuration(new Gson().fromJson(new String(data, StandardCharsets.UTF_8), classOf[java.util.Map[String, AnyRef]]))
}
