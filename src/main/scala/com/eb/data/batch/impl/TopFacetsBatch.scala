/*
 * Reads partitioned events for a date range, keeps those with a non-empty facets map and a query,
 * click, add-to-cart, checkout or wishlist sink, and explodes them to one row per facet name and
 * value. Each row gets raw and weighted counters, which are summed per date, site, filter list,
 * facet name and value. The totals go two ways: a snake-cased, cached copy is upserted row by row
 * into each MongoDB target, and a copy without the Mm, Dd and Date columns is saved as Parquet.
 * Spark is created at the start of run and stopped after both writes.
 */
package com.eb.data.batch.impl

import com.eb.data.batch.config.{DatabaseConfig, InputConfig, SparkConfig}
import com.eb.data.batch.impl.TopFacetsConstants._
import com.eb.data.batch.io.df.DataFrame._
import com.eb.data.batch.Batch
import com.eb.data.batch.Selectors._
import com.eb.data.io.dataset.DatasetUtil.ColumnUtil._
import com.eb.data.io.dataset.DatasetUtil.RowUtil._
import com.eb.data.io.model.EventParse.PageParam
import com.eb.data.io.model.SinkConstants
import com.eb.data.io.model.SinkConstants._
import com.eb.data.io.schema.SchemaConstants
import com.eb.data.io.schema.SchemaConstants._
import com.mongodb.spark.MongoConnector
import com.mongodb.spark.config.WriteConfig
import org.apache.spark.SparkContext
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{DoubleType, StringType}
import org.apache.spark.sql.{Column, DataFrame, Row, SparkSession}
import org.mongodb.scala.model.Filters
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.boot.{ApplicationArguments, ApplicationRunner}

import scala.beans.BeanProperty
import scala.collection.JavaConversions._

/**
 * Spring Boot builds this runner with the three config beans injected. Mongo auto-configuration is
 * excluded, so connections come only from databaseConfig, and properties under the top-facets
 * prefix bind to the bean fields below.
 */
@SpringBootApplication(exclude = Array(classOf[MongoAutoConfiguration]), scanBasePackages = Array("com.eb.data.batch.config"))
@ConfigurationProperties("top-facets")
class TopFacetsBatch @Autowired()(@BeanProperty var sparkConfig: SparkConfig,
                                  @BeanProperty var inputConfig: InputConfig,
                                  @BeanProperty var databaseConfig: DatabaseConfig) extends Serializable with ApplicationRunner with Batch{
  /**
   * Defaults to the constant unless a top-facets property overrides it; outputPath and
   * mongoCollection have no default and must come from configuration.
   */
  @BeanProperty var appName: String = TopFacetsBatchAppName
  @BeanProperty var outputPath: String = _
  @BeanProperty var mongoCollection: String = _

  /**
   * Spring Boot calls this once after the context starts; the whole job runs here, and the Spark
   * context it creates is stopped at the end.
   */
  override def run(args: ApplicationArguments): Unit = {
    val sparkContext = new SparkContext(sparkConfig.getSparkConf(appName))
    val sparkSession = SparkSession.builder()
      .config(sparkContext.getConf)
      .getOrCreate()

    //DF Reading and filtering not null facets
    val eventsDS: DataFrame = read(sparkSession, inputConfig.path, MmDdHhPartitioning, inputConfig.getStartDate, inputConfig.getEndDate)
      .withColumn(Yyyy, year(to_date(from_unixtime(col(Timestamp)/1000))).cast(StringType))
      .filter(col(Facets).isNotNull)
      .filter(size(col(Facets)) =!= 0)
      .filter(isQuery or isClick or isAdd2Cart or isCheckout or isWishlist)

    //DF explosion and calculation of weighted counters by the total number of events per row
    val facetEventColumns: Array[Column] = Array(Yyyy, MmDd, Mm, Dd, SiteId, FiltersLst, Sink, Fields, Facets).map(new Column(_))
    // Temporary column names used only between the explosions and the weighting step; all three
    // are dropped before grouping.
    val tempValuesColname: String = "facet_values_array"
    val tempFacetsCountColname: String = "facet_count_int"
    val tempValuesCountColname: String = "values_count_int"

    // Two explodes: the map gives one row per facet key, then its array gives one row per value,
    // so facets a:[x,y] and b:[z] become three rows. A facet whose value array is empty or null
    // produces no rows, so the value count is never zero after explosion. Each weighted column is
    // the sink's count divided once by the GetCountValuesUDF result and once by the value-array
    // size; e.g. one query on facet a gives 1/2 to each of x and y in
    // FacetValueWeightedQueryCount.
    val facetNamesEventsDS: DataFrame = eventsDS
      // The facets column contains a map and to work easier with it is to separate it by facet names
      .select(facetEventColumns :+ explode(col(Facets)): _*)
      .withColumnRenamed("key", FacetName)
      .withColumnRenamed("value", tempValuesColname)
      // After that we must explode the array of values
      .select(facetEventColumns :+ new Column(FacetName) :+ new Column(tempValuesColname) :+ explode(col(tempValuesColname)): _*)
      .withColumnRenamed("col", FacetValue)
      // Then we create de weighted columns to sum later
      .withColumn(tempFacetsCountColname, GetCountValuesUDF(col(Facets)))
      .withColumn(tempValuesCountColname, size(col(tempValuesColname)))
      .withColumn(FacetWeightedQueryCount, GetQueryNumUDF(col(Sink)) / selectColumn(tempFacetsCountColname).cast(DoubleType))
      .withColumn(FacetValueWeightedQueryCount, GetQueryNumUDF(col(Sink)) / selectColumn(tempValuesCountColname).cast(DoubleType))
      .withColumn(FacetWeightedClickCount, GetClickNumUDF(col(Sink)) / selectColumn(tempFacetsCountColname).cast(DoubleType))
      .withColumn(FacetValueWeightedClickCount, GetClickNumUDF(col(Sink)) / selectColumn(tempValuesCountColname).cast(DoubleType))
      .withColumn(FacetWeightedSuccessCount, GetSuccessNumUDF(col(Sink), selectFields(PageParam)) / selectColumn(tempFacetsCountColname).cast(DoubleType))
      .withColumn(FacetValueWeightedSuccessCount, GetSuccessNumUDF(col(Sink), selectFields(PageParam)) / selectColumn(tempValuesCountColname).cast(DoubleType))
      .withColumn(FacetWeightedAdd2CartCount, GetAdd2cartNumUDF(col(Sink)) / selectColumn(tempFacetsCountColname).cast(DoubleType))
      .withColumn(FacetValueWeightedAdd2CartCount, GetAdd2cartNumUDF(col(Sink)) / selectColumn(tempValuesCountColname).cast(DoubleType))
      .withColumn(FacetWeightedCheckoutCount, GetCheckoutNumUDF(col(Sink)) / selectColumn(tempFacetsCountColname).cast(DoubleType))
      .withColumn(FacetValueWeightedCheckoutCount, GetCheckoutNumUDF(col(Sink)) / selectColumn(tempValuesCountColname).cast(DoubleType))
      .withColumn(FacetWeightedWishlistCount, GetWishlistNumUDF(col(Sink)) / selectColumn(tempFacetsCountColname).cast(DoubleType))
      .withColumn(FacetValueWeightedWishlistCount, GetWishlistNumUDF(col(Sink)) / selectColumn(tempValuesCountColname).cast(DoubleType))
      .drop(Facets)
      .drop(tempValuesColname)
      .drop(tempFacetsCountColname)
      .drop(tempValuesCountColname)

    //DF Group by to aggregate the counters and generate the composite date column
    val baseDF: DataFrame = facetNamesEventsDS
      // Generating the composite date column from the other 3 date-splitted columns
      .withColumn(Date, generateDateTimestampUDF(selectColumn(Yyyy), selectColumn(Mm), selectColumn(Dd)))
      .groupBy(Date, Yyyy, MmDd, Mm, Dd, SiteId, FiltersLst, FacetName, FacetValue)
      .agg(
        count(selectSink(SinkConstants.Query)) as QueryCount,
        count(selectSink(Click)) as ClickCount,
        sum(selectSuccess(Click)) as SuccessCount,
        count(selectSink(Add2Cart)) as Add2CartCount,
        count(selectSink(Wishlist)) as WishlistCount,
        count(selectSink(Checkout)) as CheckoutCount,
        sum(FacetWeightedQueryCount) as FacetWeightedQueryCount,
        sum(FacetValueWeightedQueryCount) as FacetValueWeightedQueryCount,
        sum(FacetWeightedClickCount) as FacetWeightedClickCount,
        sum(FacetValueWeightedClickCount) as FacetValueWeightedClickCount,
        sum(FacetWeightedSuccessCount) as FacetWeightedSuccessCount,
        sum(FacetValueWeightedSuccessCount) as FacetValueWeightedSuccessCount,
        sum(FacetWeightedAdd2CartCount) as FacetWeightedAdd2CartCount,
        sum(FacetValueWeightedAdd2CartCount) as FacetValueWeightedAdd2CartCount,
        sum(FacetWeightedCheckoutCount) as FacetWeightedCheckoutCount,
        sum(FacetValueWeightedCheckoutCount) as FacetValueWeightedCheckoutCount,
        sum(FacetWeightedWishlistCount) as FacetWeightedWishlistCount,
        sum(FacetValueWeightedWishlistCount) as FacetValueWeightedWishlistCount)
      // Preparing last columns for mongodb
      .withColumn(SchemaConstants.Filters, getLastItemUDF(selectColumn(FiltersLst)))

    //DF to mongodb
    val mongoDF: DataFrame = baseDF
      .toDF(baseDF.columns.map(camelToSnakeCase): _*)
      .drop(Yyyy, Mm, Dd, MmDd, Sink)
      .cache()

    //DF to Parquet
    val parquetDF: DataFrame = baseDF.drop(Mm, Dd, Date)

    // These connection settings are not used directly here; they are passed on to
    // generateInstanceDFs.
    val db: String = databaseConfig.uri
    val ssmCredentialsPath: String = databaseConfig.credentialsPath
    val mongoPrefix: String = databaseConfig.mongodbPrefix
    // JavaConversions turns this Scala Map into the java.util.Map the declared type asks for.
    val options: java.util.Map[String, String] = Map("ssl" -> databaseConfig.ssl.toString, MapMongoDbPrefixKey -> mongoPrefix)

    // Each entry pairs a Mongo write target with the rows meant for it; the driver writes the
    // entries one after another.
    val dataframes: Map[WriteConfig, DataFrame] = generateInstanceDFs(mongoDF, mongoCollection, db, ssmCredentialsPath, options)

    dataframes
      .foreach {
        instanceWrite =>
          val writeConfig: WriteConfig = instanceWrite._1
          val writeData: DataFrame = instanceWrite._2
          // One connector per target, built on the driver from the write options and captured by
          // the row closure below, which runs on executors.
          val mongoConnector: MongoConnector = MongoConnector(writeConfig.asOptions)
          // Rows are written one at a time with separate updateOne calls rather than in bulk, so a
          // failure partway leaves earlier rows already stored.
          writeData.rdd
            .foreach {
              (item: Row) =>
                import com.mongodb.client.MongoCollection
                import org.mongodb.scala.Document
                import org.mongodb.scala.bson.conversions.Bson

                // The upsert key is date, filters string, facet name and facet value; the date is
                // converted to java.sql.Date through its millisecond time.
                val filters: Bson = Filters.and(
                  Filters.eq(Date, new java.sql.Date(item.getAs[java.util.Date](Date).getTime())),
                  Filters.eq(SchemaConstants.Filters, item.getAs[String](SchemaConstants.Filters)),
                  Filters.eq(FacetNameMongo, item.getAs[String](FacetNameMongo)),
                  Filters.eq(FacetValueMongo, item.getAs[String](FacetValueMongo))
                )
                // $setOnInsert writes the filter list and the unwound filter fields only when the
                // document is first created; $set overwrites the counters on every run, so
                // rerunning the same range replaces totals instead of adding to them.
                val countersUpdate: Bson = Document(
                  "$setOnInsert" -> (
                    Document(FiltersLstMongo -> item.getAs[Seq[String]](FiltersLstMongo)) ++
                      unwindFilters(item.getAs[String](SchemaConstants.Filters))),
                  "$set" -> (
                    getCounters(item, TopFacetsWriterCounters) ++ getWeightedCounters(item, WriterWeightedCounters)))

                // withCollectionDo supplies the collection for this write config; upsert(true)
                // inserts a new document when none matches the filter.
                mongoConnector.withCollectionDo(writeConfig, {
                  collection: MongoCollection[Document] =>
                    import org.mongodb.scala.model.UpdateOptions
                    collection.updateOne(
                      filters, countersUpdate, UpdateOptions().upsert(true))
                })
            }
      }
        
    // Parquet is written only after every Mongo write finishes; it keeps Yyyy and MmDd but not
    // Date, Mm or Dd.
    parquetDF.save(outputPath)
    // Reached only when no write threw.
    sparkContext.stop()
  }

}
