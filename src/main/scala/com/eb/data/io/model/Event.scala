/*
 * Turns one JSON event string into a Spark Row. EventParse.parse reads the top-level sink and
 * instance, then the nested data object, and fills a mutable Event whose toRow emits twenty
 * positional columns: six date parts derived from the timestamp, then the raw values. The constant
 * objects hold the key and value names used for this JSON and its columns. Any exception while
 * parsing is logged and parse returns null instead of a Row.
 */
package com.eb.data.io.model

import com.google.gson._
import org.apache.spark.sql.Row
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._

/**
 * Mutable holder filled field by field by EventParse.parse. Maps default to a single "-" -> "-"
 * placeholder, facets stays null unless a facets object is present, and attributes stays a Row of
 * three nulls unless an attributes object is present.
 */
class Event extends Serializable {
  var sink: String = _
  var siteId: String = _
  var ip: String = _
  var timestamp: Long = 0
  var referrer: String = ""
  var userAgent: String = ""
  var configId: String = _
  var fields: Map[String, String] = Map("-" -> "-")
  var filters: Map[String, String] = Map("-" -> "-")
  var filtersList: Array[String] = Array.empty[String]
  var extraFields: Map[String, String] = Map("-" -> "-")
  var geoIp: Map[String, String] = Map("-" -> "-")
  var facets: Map[String, Array[String]] = _
  var attributes: Row = Row(null,null,null)
  /**
   * Set by parse from timestamp; being transient it is not serialized, so the date getters below
   * only work in the JVM where it was set.
   */
  @transient var dateTime: DateTime = _

  def getSink: String = {
    sink
  }

  def getSiteId: String = {
    siteId
  }

  def getIp: String = {
    ip
  }

  def getTimestamp: Long = {
    timestamp
  }

  def getReferrer: String = {
    referrer
  }

  def getUserAgent: String = {
    userAgent
  }

  def getConfigId: String = {
    configId
  }

  def getFields: scala.collection.Map[String, String] = {
    fields
  }

  def getFilters: Map[String, String] = {
    filters
  }

  def getFiltersList: Array[String] = {
    filtersList
  }

  def getExtraFields: Map[String, String] = {
    extraFields
  }

  def getGeoIp : Map[String, String] = {
    geoIp
  }

  def getFacets: Map[String, Array[String]] = {
    facets
  }

  def getAttributes: Row = {
    attributes
  }

  def getYyyy : String = {
    // Zero-padded date parts from dateTime; for month 3, day 7, hour 9 these give "03", "07",
    // "09", so getMmdd is "0307" and getMmddhh is "030709".
    return f"${dateTime.getYear}%04d"
  }

  def getMm : String = {
    return f"${dateTime.getMonthOfYear}%02d"
  }

  def getDd : String = {
    return f"${dateTime.getDayOfMonth}%02d"
  }

  def getHh : String = {
    return f"${dateTime.getHourOfDay}%02d"
  }

  def getMmdd : String = {
    return s"${getMm}${getDd}"
  }

  def getMmddhh : String = {
    return s"${getMm}${getDd}${getHh}"
  }

  /**
   * Row values are positional, so this order defines the column layout: the six date strings
   * first, then the raw event values, ending with facets and attributes.
   */
  def toRow : Row = {
    Row(
      getYyyy,
      getMm,
      getDd,
      getHh,
      getMmdd,
      getMmddhh,
      getSink,
      getSiteId,
      getIp,
      getTimestamp,
      getReferrer,
      getUserAgent,
      getConfigId,
      getFields,
      getFilters,
      getFiltersList,
      getExtraFields,
      getGeoIp,
      getFacets,
      getAttributes
    )
  }
}

/**
 * Lowercase values, matching parse, which lowercases the incoming sink.
 */
object SinkConstants extends Serializable {
  val ApiCall = "apicall"
  val Query = "query"
  val Click = "click"
  val Wishlist = "wishlist"
  val Add2Cart = "add2cart"
  val Checkout = "checkout"
  val BrowseCategory = "browsecategory"
  val BrowseProduct = "browseproduct"
  val BrowseAdd2Cart = "browseadd2cart"
  val BrowseCheckout = "browsecheckout"
  val BrowseWishlist = "browsewishlist"
}

object EventConstants extends Serializable {
  val Yyyy = "yyyy"
  val MmDd = "mmdd"
  val MmDdHh = "mmddhh"
  val City = "city"
  val Country = "country"
  val Filters = "filters"
  val FiltersList = "filtersLst"
  val Fields = "fields"
  val Attributes = "attributes"
  val ExtraFields = "extraFields"
  val Facets = "facets"
  val SiteId = "siteId"
  val Session = "session"
  val User = "user"
  val Sink = "sink"
  val Timestamp = "timestamp"
  val Query = "q"
  val QueryTokenized = "q_tokenized"
  val QueryNormalized = "q_normalized"
  val TotalHits = "totalHits"
  val ProductId = "productId"
  val CategoryId = "categoryId"
  val Terms = "terms"
  val UrlHash = "url_hash"
  val Url = "url"
  val Title = "title"
  val Revenue = "revenue"
  val Currency = "currency"
  val TransactionId = "transactionId"
  val ConvertedCurrency = "convertedCurrency"
  val ConvertedRevenue = "convertedRevenue"
}

object MVTConstants extends Serializable {
  val UserId = "userId"
  val ExperimentId = "experimentId"
  val ExperimentType = "experimentType"
  val ConfigId = "configId"
  val TargetMetric = "targetMetric"
  val ScopeFilters = "scopeFilters"
  val ScopeMetric = "scopeMetric"
}

object EventParse extends Serializable {
  val SinkParam = "sink"
  val InstanceParam = "instance"
  val DataParam = "data"
  val IpParam = "ip"
  val TimestampParam = "timestamp"
  val ConfigIdParam = "config_id"
  val HostReferrerParam = "host_referrer"
  val UserAgentParam = "user_agent"
  val FiltersParam = "filters"
  val FiltersLstParam = "filters_lst"
  val FieldsParam = "fields"
  val ExtraFieldsParam = "extra_fields"
  val FacetsParam = "facets"
  val AttributesParam = "attributes"
  val QParam = "q"
  val QTokenizedParam = "q_tokenized"
  val QNormalizedParam = "q_normalized"
  val QHashedParam = "q_hashed"
  val UserParam = "user"
  val SessionParam = "session"
  val ReferrerParam = "referrer"
  val LangParam = "lang"
  val ScopeParam = "scope"
  val StoreParam = "store"
  val CatalogParam = "catalog"
  val UserTypeParam = "user_type"
  val TotalHitsParam = "totalHits"
  val PageParam = "page"
  val TitleParam = "title"
  val ProductIdParam = "productId"
  val UrlParam = "url"
  val TypeParam = "type"
  val OriginParam = "origin"
  val GeoIpParam = "geo_ip"
  val ContextualizeParam="contextualize"
  val CategoriesParam="categories"
  val EbCategoriesParam="eb_categories"
  val NameField="name"
  val BreadcrumbField="breadcrumb"
  val LevelField="level"
  val ParentIdField="parentId"

  private val Log = LoggerFactory.getLogger(classOf[Event])
  /**
   * Keys read into dedicated Event fields, so they are left out of the generic fields map; the
   * object-valued keys not listed here are dropped by the primitive check instead.
   */
  private val IgnoredParams = List(IpParam, TimestampParam, ReferrerParam, UserAgentParam, ConfigIdParam, FiltersParam, FiltersLstParam, ExtraFieldsParam, FacetsParam)

  def parse(data: String): Row = {
    try {
      val jsonElement: JsonElement = new JsonParser().parse(data)
      val eventJSON: JsonObject = jsonElement.getAsJsonObject
      val event = new Event
      // sink, instance, timestamp, ip and config_id are required: a missing key makes
      // getAsJsonPrimitive return null, and the resulting exception ends in the catch block.
      event.sink = eventJSON.getAsJsonPrimitive(SinkParam).getAsString.toLowerCase
      event.siteId = eventJSON.getAsJsonPrimitive(InstanceParam).getAsString
      val dataJSON: JsonObject = eventJSON.getAsJsonObject(DataParam)
      event.timestamp = dataJSON.getAsJsonPrimitive(TimestampParam).getAsLong
      // Timestamp is taken as epoch milliseconds and the date parts use the JVM's default time
      // zone.
      event.dateTime = new DateTime(event.timestamp)
      event.ip = dataJSON.getAsJsonPrimitive(IpParam).getAsString
      // Optional keys; when absent the "" defaults are kept.
      if (dataJSON.has(ReferrerParam)) {
        event.referrer = dataJSON.getAsJsonPrimitive(ReferrerParam).getAsString
      }
      if (dataJSON.has(UserAgentParam)) {
        event.userAgent = dataJSON.getAsJsonPrimitive(UserAgentParam).getAsString
      }
      event.configId = dataJSON.getAsJsonPrimitive(ConfigIdParam).getAsString
      // Remaining primitive values, plus the tokenized query which may be an array
      event.fields = dataJSON.entrySet().asScala.filter(entry => !IgnoredParams.contains(entry.getKey))
        .filter(entry => dataJSON.get(entry.getKey).isJsonPrimitive || entry.getKey == QTokenizedParam)
        .map(entry => entry.getKey match {
          // q_tokenized may be an array, joined with commas, so ["red","shoes"] becomes
          // "red,shoes".
          case QTokenizedParam => {
            entry.getKey -> parseJsonElement(entry.getValue)
          }
          case _ => {
            // Every other kept value is a primitive, and numbers and booleans become their text
            // form.
            entry.getKey -> entry.getValue.getAsString
          }
        })
        .toMap
      // filters, filters_lst, extra_fields and geo_ip must all be present, otherwise the null
      // object throws and parse returns null.
      event.filters = dataJSON.getAsJsonObject(FiltersParam).entrySet.asScala.map(entry => entry.getKey -> entry.getValue.getAsString).toMap
      event.filtersList = dataJSON.getAsJsonArray(FiltersLstParam).asScala.map(jsonElem => jsonElem.getAsString).toArray
      event.extraFields = dataJSON.getAsJsonObject(ExtraFieldsParam).entrySet.asScala
        .map(entry => entry.getKey -> parseJsonElement(entry.getValue)).toMap
      event.geoIp = dataJSON.getAsJsonObject(GeoIpParam).entrySet.asScala
        .map(entry => entry.getKey -> parseJsonElement(entry.getValue)).toMap
      // Facets are optional; each value must be an array, converted to an array of strings.
      val jsonFacets = dataJSON.getAsJsonObject(FacetsParam)
      if(jsonFacets != null){
        event.facets = jsonFacets.entrySet.asScala
          .map(entry =>
            entry.getKey -> {
              entry.getValue.getAsJsonArray.asScala.map(jsonElem =>
                jsonElem.getAsString
              ).toArray
            }
          )
          .toMap
      }

      val jsonAttributes = dataJSON.getAsJsonObject(AttributesParam)
      if(jsonAttributes != null){
        // Each of the three parts is null when its key is missing from attributes.
        event.attributes = Row(getContextualizeFields(jsonAttributes),getCategoriesFields(jsonAttributes),getEbCategories(jsonAttributes))
      }
      return event.toRow
    } catch {
      // Any failure, from malformed JSON to a wrong value type, is logged with its stack trace and
      // falls through to the null return.
      case e: Exception => {
        Log.error("Error parsing event", e)
      }
    }
    null
  }

  /**
   * JSON null becomes the string "null" and a primitive its text; anything else is treated as an
   * array, so a nested object throws and fails the whole parse.
   */
  def parseJsonElement(element:JsonElement) : String = {
    if(element.isJsonNull) return element.toString
    else if(element.isJsonPrimitive) return element.getAsString
    return getJsonArrayAsString(element.getAsJsonArray)
  }

  def getJsonArrayAsString(element:JsonArray) : String = {
    // Elements are joined with commas and no spaces, e.g. ["a",1] gives "a,1"; an empty array
    // gives "".
    return element.asScala.map(jsonElem => jsonElem.getAsString).mkString(",")
  }

  /**
   * Expects an object of objects whose values are string arrays, e.g. {"k":{"x":["a","b"]}} yields
   * Map(k -> Map(x -> List(a, b))); returns null when contextualize is absent.
   */
  def getContextualizeFields(attributes:JsonObject) : Map[String, Map[String, List[String]]] = {
    val contextualize = attributes.getAsJsonObject(ContextualizeParam)
    return if(contextualize !=null) contextualize.entrySet().asScala.map { entry =>
      entry.getKey -> entry.getValue.getAsJsonObject.entrySet().asScala.map { elem =>
        elem.getKey -> elem.getValue.getAsJsonArray.asScala.map(_.getAsString).toList }.toMap }.toMap else null
  }

  /**
   * Expects an array of arrays of objects; each object becomes a map whose values are flattened by
   * parseJsonElement, so arrays turn into comma-joined strings.
   */
  def getCategoriesFields(attributes:JsonObject) : List[List[Map[String, String]]] = {
    val categories = attributes.getAsJsonArray(CategoriesParam)
    return if (categories != null) attributes.getAsJsonArray(CategoriesParam).asScala.map(_.getAsJsonArray.asScala.map{
      entry => entry.getAsJsonObject.entrySet().asScala.map { entry =>{
        entry.getKey->parseJsonElement(entry.getValue)
      }}.toMap}.toList
    ).toList else null

  }

  /**
   * Each element of eb_categories is read as a string; returns null rather than an empty list when
   * the key is missing.
   */
  def getEbCategories(attributes:JsonObject) : List[String] = {
    val ebCategories = attributes.getAsJsonArray(EbCategoriesParam)
    return if (ebCategories != null) ebCategories.asScala.map(_.getAsString).toList else null

  }
}
