/*
 * Counts category-level user activity from event data with Spark and stores the results in MongoDB
 * and in Parquet files. Spring Boot starts the job, binds the configuration objects and the
 * `top-categories` properties, and then calls `run`. `run` reads events for the configured date
 * range and keeps only qualifying browse, click, add-to-cart and checkout events. It explodes each
 * event into one row per category and aggregates counters per day, site, filters and category. The
 * cached result is upserted row by row into MongoDB and then saved as Parquet.
 */
package com.eb.data.batch.writer

import com.eb.data.batch.Selectors.{selectColumn, selectSink, selectSuccess}
import com.eb.data.batch.config.{DatabaseConfig, InputConfig, SparkConfig}
import com.eb.data.batch.io.df.DataFrame._
import com.eb.data.batch.{Batch, Selectors}
import com.eb.data.io.dataset.DatasetUtil.ColumnUtil._
import com.eb.data.io.dataset.DatasetUtil.RowUtil._
import com.eb.data.io.model.SinkConstants._
import com.eb.data.io.schema.SchemaConstants._
import com.mongodb.spark.MongoConnector
import org.apache.spark.SparkContext
import org.apache.spark.sql.functions.{col, explode, sum, _}
import org.apache.spark.sql.types.{IntegerType, StringType}
import org.apache.spark.sql.{Column, SparkSession}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters._
import org.mongodb.scala.model.UpdateOptions
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.{ApplicationArguments, ApplicationRunner, SpringApplication}
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration
import org.springframework.boot.context.properties.ConfigurationProperties

import scala.beans.BeanProperty
import scala.collection.JavaConversions.mapAsJavaMap

/**
 * Spring Boot takes `TopCategoriesBatch` as the application class, and because that class is an
 * `ApplicationRunner`, Spring invokes its `run` once the context is ready.
 */
object TopCategoriesBatchMainClass {
  def main(args: Array[String]): Unit = {
    SpringApplication.run(classOf[TopCategoriesBatch], args: _*)
  }
}

object TopCategoriesConstants {
  /**
   * `getCounters` uses these names twice: to drop rows with no counters before the Mongo write,
   * and to build the `$set` part of each upsert.
   */
  val TopCategoriesBatchCounters: List[String] = List(ClickCountMongo, SuccessCountMongo, Add2CartCountMongo, CheckoutCountMongo, CategoryViewCountMongo, ClickViewCountMongo, SuccessViewCountMongo, Add2CartViewCountMongo, CheckoutViewCountMongo)
  /**
   * Spark names the output of `explode` "col" by default, and the second explode and the field
   * extraction below depend on that name.
   */
  val Col = "col"
  val TopCategoriesBatchAppName = "TopCategoriesBatch"
}

/**
 * Mongo auto-configuration is excluded, and config beans come only from the config package.
 * `appName`, `outputPath` and `mongoCollection` are filled from `top-categories` properties
 * through their bean setters.
 */
@SpringBootApplication(exclude = Array(classOf[MongoAutoConfiguration]), scanBasePackages = Array("com.eb.data.batch.config"))
@ConfigurationProperties("top-categories")
class TopCategoriesBatch @Autowired()(@BeanProperty var sparkConfig: SparkConfig, @BeanProperty var inputConfig: InputConfig, @BeanProperty var databaseConfig: DatabaseConfig) extends Serializable with ApplicationRunner with Batch {

  @BeanProperty
  var appName: String = TopCategoriesConstants.TopCategoriesBatchAppName

  @BeanProperty
  var outputPath: String = _

  @BeanProperty
  var mongoCollection: String = _

  override def run(args: ApplicationArguments): Unit = {
    val sparkContext: SparkContext = new SparkContext(sparkConfig.getSparkConf(appName))
    val sparkSession: SparkSession = SparkSession.builder.config(sparkContext.getConf).getOrCreate

    import sparkSession.implicits._

    // The timestamp is divided by 1000 because `from_unixtime` expects seconds and the value is in
    // milliseconds. The year is cast to a string so it can be a grouping key beside the month and
    // day columns.
    val eventsDS = read(sparkSession, inputConfig.path, MmDdHhPartitioning, inputConfig.getStartDate, inputConfig.getEndDate)
      .filter(col("attributes.categories").isNotNull)
      .withColumn(Yyyy, year(to_date(from_unixtime($"${Timestamp}" / 1000))).cast(StringType))
      .filter(isBrowse && hasCategoryId || isClick && hasProductId || isAdd2Cart || isCheckout)

    // The original columns are captured before exploding so that every exploded row keeps all
    // event fields next to the new column.
    val cols: Array[Column] = eventsDS.columns.map(col)

    // Categories are an array of arrays, so two explodes are needed. For example, an event with
    // categories [[a, b], [c]] becomes three rows, one each for a, b and c. The struct fields are
    // then copied out and "col" is dropped.
    val groupedDS = eventsDS
      .select(cols :+ explode($"${Attributes}.${Categories}") : _*)
      .select(cols :+ explode($"${TopCategoriesConstants.Col}") : _*)
      .withColumn(CategoryId, selectColumn(TopCategoriesConstants.Col).getField(Id))
      .withColumn(CategoryName, selectColumn(TopCategoriesConstants.Col).getField(Name))
      .withColumn(Breadcrumb, generateListFromStringUDF(selectColumn(TopCategoriesConstants.Col).getField(Breadcrumb)))
      .withColumn(Level, selectColumn(TopCategoriesConstants.Col).getField(Level).cast(IntegerType))
      .withColumn(ParentId, selectColumn(TopCategoriesConstants.Col).getField(ParentId))
      .withColumn(Keywords, generateListFromStringUDF(selectColumn(TopCategoriesConstants.Col).getField(Keywords)))
      .drop(TopCategoriesConstants.Col)

    // `count` skips nulls, so each count tallies only the rows where the selected expression is
    // non-null. `first` takes the name, breadcrumb and keywords from one row of the group. The
    // result is cached because both the Mongo and the Parquet outputs read it.
    val baseDF = groupedDS.groupBy(Yyyy, MmDd, Mm, Dd, SiteId, FiltersLst, CategoryId, ParentId, Level)
      .agg(
        count(selectSink(Click)).as(ClickCount),
        sum(selectSuccess(Click)).as(SuccessCount),
        count(selectSink(Add2Cart)).as(Add2CartCount),
        count(selectSink(Checkout)).as(CheckoutCount),
        count(selectSink(BrowseCategory)).as(CategoryViewCount),
        count(selectSink(BrowseProduct)).as(ClickViewCount),
        sum(selectSuccess(BrowseProduct)).as(SuccessViewCount),
        count(selectSink(BrowseAdd2Cart)).as(Add2CartViewCount),
        count(selectSink(BrowseCheckout)).as(CheckoutViewCount),
        first(selectColumn(CategoryName)).as(CategoryName),
        first(selectColumn(Breadcrumb)).as(Breadcrumb),
        first(selectColumn(Keywords)).as(Keywords)
      ).withColumn(Filters, getLastItemUDF(selectColumn(FiltersLst)))
      .withColumn(Date, generateDateTimestampUDF(Selectors.selectColumn(Yyyy), Selectors.selectColumn(Mm), Selectors.selectColumn(Dd)))
      .cache

    // Columns are renamed to snake case to match the Mongo field names. Rows for which
    // `getCounters` finds nothing are dropped, so no upsert is issued for them.
    val mongoDF = baseDF.toDF(baseDF.columns.map(camelToSnakeCase): _*)
      .drop(Yyyy, Mm, Dd, MmDd, Sink)
      .filter(item => getCounters(item, TopCategoriesConstants.TopCategoriesBatchCounters).nonEmpty)

    // The Parquet output keeps the year and month-day columns but drops the split month, day and
    // derived date.
    val parquetDF = baseDF.drop(Mm, Dd, Date)

    val uri = databaseConfig.uri
    val ssmCredentialsPath = databaseConfig.credentialsPath
    val mongoPrefix = databaseConfig.mongodbPrefix
    val options: java.util.Map[String, String] = mapAsJavaMap(Map("ssl" -> databaseConfig.ssl.toString, MapMongoDbPrefixKey -> mongoPrefix))

    // Each pair is written separately: a write config plus the rows that go to that target.
    generateInstanceDFs(mongoDF, mongoCollection, uri, ssmCredentialsPath, options)
      .foreach { case (writeConfig, writeData) =>
        val mongoConnector = MongoConnector(writeConfig.asOptions)
        // Each row is upserted on its own, one `updateOne` per row, inside the executor tasks.
        writeData.rdd.foreach { item =>
          mongoConnector.withCollectionDo(writeConfig, { collection: com.mongodb.client.MongoCollection[Document] =>
            // Upsert one document per category, day and filters; static fields only on insert, counters always overwritten
            collection.updateOne(
              and(
                equal(CategoryIdMongo, item.getAs[String](CategoryIdMongo)),
                equal(ParentIdMongo, if (item.getAs[String](ParentIdMongo).equals("null")) null else item.getAs[String](ParentIdMongo)),
                equal(Level, item.getAs[Integer](Level)),
                equal(Date, new java.sql.Date(item.getAs[java.util.Date](Date).getTime)),
                equal(Filters, item.getAs[String](Filters))
              ),
              Document(
                "$setOnInsert" ->
                  (Document(
                    FiltersLstMongo -> item.getAs[Seq[String]](FiltersLstMongo),
                    Breadcrumb -> item.getAs[Seq[String]](Breadcrumb),
                    CategoryNameMongo -> item.getAs[String](CategoryNameMongo),
                    Keywords -> item.getAs[Seq[String]](Keywords)
                  ) ++ unwindFilters(item.getAs[String](Filters))),
                "$set" -> getCounters(item, TopCategoriesConstants.TopCategoriesBatchCounters)
              ), UpdateOptions().upsert(true)
            )
          })
        }
      }

    // Parquet is written after the Mongo writes, and it reads from the cached aggregate.
    parquetDF.save(outputPath)

    sparkContext.stop()
  }
}
