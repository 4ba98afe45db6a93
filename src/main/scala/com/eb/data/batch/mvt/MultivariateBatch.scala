/*
 * Runs one Spark batch for a multivariate experiment, started by Spring Boot with settings bound
 * from the mvt properties. It reads the site's events for the experiment window, keeps those in
 * scope, and lifts user, revenue, currency and transaction values into columns. It then gives each
 * distinct user a configuration id through a UDF built from the coin-toss endpoint and joins that
 * id back onto the events. The aggregated results go to parquet, and the experiment's earlier
 * Mongo documents are deleted before the new ones are appended.
 */
package com.eb.data.batch.mvt

import java.time.{Instant, ZoneId, ZonedDateTime}

import com.eb.data.batch.config.{DatabaseConfig, InputConfig, SparkConfig}
import com.eb.data.batch.Selectors
import com.eb.data.io.model.EventConstants._
import com.mongodb.spark.config.WriteConfig
import org.apache.spark.SparkContext
import org.apache.spark.sql.{SaveMode, SparkSession, functions}
import org.apache.spark.sql.functions.{from_unixtime, to_date, year}
import org.apache.spark.sql.types.StringType
import org.springframework.boot.{ApplicationArguments, ApplicationRunner, SpringApplication}
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration
import org.springframework.boot.context.properties.ConfigurationProperties

import scala.beans.BeanProperty
import com.eb.data.batch.Promoters.{promoteExtraFields, promoteFields}
import com.eb.data.batch.io.df.DataFrame.DataFrameMethods
import com.eb.data.batch.mvt.impl.ExperimentAssignment.generateRetrieveConfigIdUDF
import com.eb.data.batch.mvt.impl.aggregation.CategoryEqualizeAggregation
import com.eb.data.batch.mvt.impl.filters.CategoryEqualizeFilter
import com.eb.data.io.model.MVTConstants.{ConfigId, ExperimentId, UserId}
import com.eb.data.io.model.EventParse.UserTypeParam
import com.eb.data.io.schema.SchemaConstants
import com.eb.data.io.schema.SchemaConstants.{FiltersLst, Timestamp, Yyyy}
import com.mongodb.spark.MongoSpark
import com.eb.data.batch.Matchers.{excludeExtraFields, excludeField, matchField}
import com.eb.data.batch.Batch
import com.eb.data.io.dataset.DatasetUtil.ColumnUtil.getLastItemUDF
import org.mongodb.scala.Document

import scala.collection.JavaConversions.mapAsJavaMap

/**
  * Spring entry point for the multivariate test batch
  */
object MultivariateBatchMainClass {
  /**
   * Spring builds MultivariateBatch from the arguments and, because it is an ApplicationRunner,
   * calls its run method once the context is ready.
   */
  def main(args: Array[String]): Unit = {
    SpringApplication.run(classOf[MultivariateBatch], args: _*)
  }
}

object MultivariateConstants {
  val MultivariateBatchBatchAppName = "MultivariateBatchAggregation"
  val CategoryEqualizeExperimentType = "categoryEqualize"

  /**
   * Instant.parse accepts only an ISO-8601 instant with an offset or Z, and ZoneId.of rejects
   * unknown zone ids; both throw rather than fall back to a default.
   */
  def parseISO8601ToZonedDateTime(date: String, timeZone: String): ZonedDateTime =
    ZonedDateTime.ofInstant(Instant.parse(date), ZoneId.of(timeZone))
}

/**
  * Multivariate test batch processor -- assigns the experiment's users to configurations, aggregates their events
  * and saves the results to parquet and mongo
  *
  */
@SpringBootApplication(exclude=Array(classOf[MongoAutoConfiguration]),scanBasePackages = Array("com.eb.data.batch.config"))
@ConfigurationProperties(prefix = "mvt")
class MultivariateBatch @Autowired()
  (@BeanProperty var sparkConfig: SparkConfig, @BeanProperty var inputConfig: InputConfig, @BeanProperty var databaseConfig: DatabaseConfig)
  extends Serializable with ApplicationRunner with Batch {
  /**
   * Defaults to the multivariate name unless mvt.appName is set.
   */
  @BeanProperty var appName: String = MultivariateConstants.MultivariateBatchBatchAppName

  /**
   * Left null until set through the mvt properties; the parquet save receives it as its path.
   */
  @BeanProperty var outputPath: String = _

  @BeanProperty var mongoCollection: String = _

  /**
   * Given to the UDF generator, which uses it to turn each user into a configuration id.
   */
  @BeanProperty var coinTossEndpoint = ""

  @BeanProperty var experimentType = ""

  @BeanProperty var instanceID = ""

  /**
   * Stamped on every event as a literal column, and also used as the filter when old Mongo
   * documents are deleted.
   */
  @BeanProperty var experimentId = ""

  @BeanProperty var scopeFilter = ""

  /**
   * The empty default makes the date parsing in run throw, so both datetimes must be configured.
   */
  @BeanProperty var startingDatetime = ""

  @BeanProperty var endingDatetime = ""

  override def run(args: ApplicationArguments): Unit = {
    // The session is built from this context's configuration, so both share the settings from
    // sparkConfig.
    val sparkContext = new SparkContext(sparkConfig.getSparkConf(appName))
    val sparkSession = SparkSession.builder.config(sparkContext.getConf).getOrCreate

    // Any other type, including the empty default, ends in IllegalArgumentException. The context is
    // stopped however the run ends.
    try experimentType match {
      case MultivariateConstants.CategoryEqualizeExperimentType => {
        val filtering = new CategoryEqualizeFilter
        val aggregation = new CategoryEqualizeAggregation

        val experimentStartDate = MultivariateConstants.parseISO8601ToZonedDateTime(startingDatetime, inputConfig.timeZone)

        val experimentEndDate = MultivariateConstants.parseISO8601ToZonedDateTime(endingDatetime, inputConfig.timeZone)

        // Keeps only events for this instance's site and drops users whose type is ignored. It
        // also removes the SchemaConstants config column from the input before configuration ids
        // are assigned.
        val eventsBySiteId = read(sparkSession, inputConfig.path, MmDdHhPartitioning, experimentStartDate, experimentEndDate)
          .where(matchField(SiteId, instanceID))
          .where(excludeExtraFields(UserTypeParam, "ignored"))
          .drop(SchemaConstants.ConfigId)

        import sparkSession.implicits._
        val eventsDS = filtering.getFilteredDS(eventsBySiteId, experimentStartDate, experimentEndDate, scopeFilter)
          .withColumn(Filters, getLastItemUDF(Selectors.selectColumn(FiltersLst)))
          .withColumn(ExperimentId, functions.lit(experimentId))
          .withColumn(UserId, promoteFields(User))
          .withColumn(ConvertedRevenue, promoteExtraFields(Revenue))
          .withColumn(ConvertedCurrency, promoteExtraFields(Currency))
          .withColumn(TransactionId, promoteExtraFields(TransactionId))
          .withColumn(Yyyy, year(to_date(from_unixtime($"$Timestamp" / 1000)))
          .cast(StringType))

        // Distinct rows make the UDF run once per site, user and experiment rather than once per
        // event. The cache keeps those results so that later actions reuse them instead of calling
        // the UDF again.
        val usersDS = eventsDS.select(SiteId, UserId, ExperimentId).distinct()
          .withColumn(ConfigId, generateRetrieveConfigIdUDF(coinTossEndpoint)(Selectors.selectColumn(SiteId),
            Selectors.selectColumn(ExperimentId), Selectors.selectColumn(UserId))).cache

        // The join is on user id alone, and events whose assigned config id is an empty string are
        // dropped.
        val eventsUsersDS = eventsDS.join(usersDS.select(UserId, ConfigId),UserId).where(excludeField(ConfigId, ""))

        val aggregationDFs = aggregation.getAggregatedDF(eventsUsersDS)

        // The map must hold both a parquetDF and a mongoDF entry, or the lookup throws
        // NoSuchElementException.
        aggregationDFs("parquetDF").save(outputPath)

        // Save to mongo
        val mongoPrefix = databaseConfig.mongodbPrefix
        val options: java.util.Map[String, String] = mapAsJavaMap(Map("ssl" -> databaseConfig.ssl.toString, MapMongoDbPrefixKey -> mongoPrefix))
        val mongoURI = generateMongoURI( databaseConfig.uri, databaseConfig.credentialsPath, options)
        // The database name is the Mongo prefix joined directly to the instance id.
        val writeConfig = WriteConfig(s"$mongoPrefix$instanceID", mongoCollection, Some(mongoURI))
        // Remove old experiment
        import com.mongodb.spark.MongoConnector
        // Deleting this experiment's documents before the append means a rerun replaces earlier
        // results rather than adding to them, so this step must stay ahead of the save.
        MongoConnector(writeConfig.asOptions).withCollectionDo(writeConfig,
          { collection: com.mongodb.client.MongoCollection[Document] => collection.deleteMany(Document("experiment_id" -> Document("$eq" -> experimentId))) })

        MongoSpark.save(aggregationDFs("mongoDF").write.mode(SaveMode.Append), writeConfig)
      }
      case _ => throw new IllegalArgumentException(
        "MVT doesn't currently support experiment type {%s}".format(experimentType))
    } finally sparkContext.stop()
  }

}
