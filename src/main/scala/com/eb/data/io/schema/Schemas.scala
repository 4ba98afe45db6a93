/*
 * Builds the Spark schemas of the event, top-queries and daily term-success datasets from the
 * field helpers in SchemaFields. Each helper returns one StructField with a fixed type and, for
 * most, a fixed column name from SchemaConstants. The three schema values list these helpers in
 * column order and choose nullability per column, so changing a helper's type changes every schema
 * that uses it.
 */
package com.eb.data.io.schema

import org.apache.spark.sql.types._

object Schemas {

  import SchemaConstants._

  /**
   * Helpers take nullable from the caller, so the same column can be required in one schema and
   * optional in another; those with a fieldName parameter fix only the type and let the caller
   * name the column.
   */
  object SchemaFields {

    def yyyy(nullable: Boolean) = StructField(Yyyy, StringType, nullable = nullable)

    def mm(nullable: Boolean) = StructField(Mm, StringType, nullable = nullable)

    def dd(nullable: Boolean) = StructField(Dd, StringType, nullable = nullable)

    def hh(nullable: Boolean) = StructField(Hh, StringType, nullable = nullable)

    def mmdd(nullable: Boolean) = StructField(MmDd, StringType, nullable)

    def mmddhh(nullable: Boolean) = StructField(MmDdHh, StringType, nullable)

    def sink(nullable: Boolean) = StructField(Sink, StringType, nullable)

    def siteId(fieldName: String, nullable: Boolean) = StructField(fieldName, StringType, nullable = nullable)

    def ip(nullable: Boolean) = StructField(Ip, StringType, nullable = nullable)

    def timestamp(nullable: Boolean) = StructField(Timestamp, LongType, nullable = nullable)

    def referrer(nullable: Boolean) = StructField(Referrer, StringType, nullable = nullable)

    def userAgent(nullable: Boolean) = StructField(UserAgent, StringType, nullable = nullable)

    def configId(fieldName: String, nullable: Boolean) = StructField(fieldName, StringType, nullable = nullable)

    def fields(nullable: Boolean) = StructField(Fields, MapType(StringType, StringType), nullable = nullable)

    def filters(nullable: Boolean) = StructField(Filters, MapType(StringType, StringType), nullable)

    /**
     * The nullable flag also sets containsNull, so a non-nullable list column may hold no null
     * elements either.
     */
    def filtersLst(fieldName: String, nullable: Boolean) = StructField(fieldName, ArrayType(StringType, containsNull = nullable), nullable)

    def extraFields(nullable: Boolean) = StructField(ExtraFields, MapType(StringType, StringType), nullable)

    def geoIp(nullable: Boolean) = StructField(GeoIp, MapType(StringType, StringType), nullable)

    /**
     * Maps each facet name to a list of values; nullable governs both the map column and null
     * elements inside the lists.
     */
    def facets(nullable: Boolean) = StructField(Facets, MapType(StringType, ArrayType(StringType, containsNull = nullable)), nullable)

    /**
     * A struct column grouping the contextualize, categories and EbCategories subfields, each
     * always built as nullable.
     */
    def attributes(nullable: Boolean) = StructField(Attributes, StructType(
      fields = Seq(
        attributesContextualize(nullable = true),
        attributesCategories(nullable = true),
        attributesEbCategories(nullable = true))))

    def pivots(nullable: Boolean) = StructField(Pivots, MapType(StringType, StringType), nullable)

    /**
     * Nested map from key to a map of key to string lists; the inner ArrayType keeps Spark's
     * default of allowing null elements.
     */
    def attributesContextualize(nullable: Boolean) = StructField(Contextualize, MapType(StringType, MapType(StringType, ArrayType(StringType))), nullable)

    def attributesCategories(nullable: Boolean) = StructField(Categories, ArrayType(ArrayType(MapType(StringType, StringType))), nullable)

    def attributesEbCategories(nullable: Boolean) = StructField(EbCategories, ArrayType(StringType), nullable)

    def date(nullable: Boolean) = StructField(Date, DataTypes.DateType, nullable)

    /**
     * intCount and longCount differ only in Integer versus Long storage; topQueriesSchema uses the
     * integer form, dailyTermSuccessSchema the long form.
     */
    def intCount(fieldName: String, nullable: Boolean) = StructField(fieldName, IntegerType, nullable)

    def longCount(fieldName: String, nullable: Boolean) = StructField(fieldName, LongType, nullable)

    def query(nullable: Boolean) = StructField(Query, StringType, nullable)

    def nextQuery(fieldName: String, nullable: Boolean) = StructField(fieldName, StringType, nullable)

    def productId(nullable: Boolean) = StructField(ProductId, StringType, nullable)

    def countsMap(nullable: Boolean) = StructField(Counts, MapType(StringType, IntegerType), nullable)

    def experimentId(fieldName: String, nullable: Boolean) = StructField(fieldName, StringType, nullable = nullable)

    def facetName(fieldName: String, nullable: Boolean) = StructField(fieldName, StringType, nullable = nullable)

    def facetValue(fieldName: String, nullable: Boolean) = StructField(fieldName, StringType, nullable)

    def weightedCount(fieldName: String, nullable: Boolean) = StructField(fieldName, DoubleType, nullable)

  }

  /**
   * Twenty columns: the time parts, site, request and map columns are required, while userAgent,
   * geoIp, facets and attributes may be null.
   */
  val eventSchema = StructType(fields = Seq(
    SchemaFields.yyyy(nullable = false),
    SchemaFields.mm(nullable = false),
    SchemaFields.dd(nullable = false),
    SchemaFields.hh(nullable = false),
    SchemaFields.mmdd(nullable = false),
    SchemaFields.mmddhh(nullable = false),
    SchemaFields.sink(nullable = false),
    SchemaFields.siteId(SiteId, nullable = false),
    SchemaFields.ip(nullable = false),
    SchemaFields.timestamp(nullable = false),
    SchemaFields.referrer(nullable = false),
    SchemaFields.userAgent(nullable = true),
    SchemaFields.configId(ConfigId, nullable = false),
    SchemaFields.fields(nullable = false),
    SchemaFields.filters(nullable = false),
    SchemaFields.filtersLst(FiltersLst, nullable = false),
    SchemaFields.extraFields(nullable = false),
    SchemaFields.geoIp(nullable = true),
    SchemaFields.facets(nullable = true),
    SchemaFields.attributes(nullable = true)
  ))

  /**
   * One row per year, month-day, site, pivot map and query with an integer count; every column is
   * required.
   */
  val topQueriesSchema = StructType(fields = Seq(
    SchemaFields.yyyy(nullable = false),
    SchemaFields.mmdd(nullable = false),
    SchemaFields.siteId(SiteId, nullable = false),
    SchemaFields.pivots(nullable = false),
    SchemaFields.query(nullable = false),
    SchemaFields.intCount(Count, nullable = false)
  ))

  /**
   * Count columns are Long and required except SuccessCount, which may be null. Filters here is a
   * plain string, unlike the map column that SchemaFields.filters builds for the same name in
   * eventSchema. CanonicalQuery, HasResults, Terms, Keywords and Filters have no helper and are
   * declared inline.
   */
  val dailyTermSuccessSchema = StructType(fields = Seq(
    SchemaFields.yyyy(nullable = false),
    SchemaFields.mmdd(nullable = false),
    SchemaFields.siteId(SiteId, nullable = false),
    SchemaFields.filtersLst(FiltersLst, nullable = false),
    StructField(CanonicalQuery, StringType, nullable = true),
    StructField(HasResults, BooleanType, nullable = false),
    SchemaFields.longCount(QueryCount, nullable = false),
    SchemaFields.longCount(ClickCount, nullable = false),
    SchemaFields.longCount(SuccessCount, nullable = true),
    SchemaFields.longCount(Add2CartCount, nullable = false),
    SchemaFields.longCount(CheckoutCount, nullable = false),
    SchemaFields.longCount(WishlistCount, nullable = false),
    SchemaFields.longCount(QueryCountResults, nullable = false),
    SchemaFields.longCount(QueryCountNoResults, nullable = false),
    SchemaFields.longCount(SponsoredCount, nullable = false),
    SchemaFields.longCount(FirstPageCount, nullable = false),
    SchemaFields.longCount(NextPagesCount, nullable = false),
    StructField(Terms, StringType, nullable = true),
    StructField(Keywords, ArrayType(StringType, containsNull = true), nullable = true),
    StructField(Filters, StringType, nullable = true)
  ))

}
