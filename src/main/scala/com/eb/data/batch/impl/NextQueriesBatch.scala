/*
 * Reads query events for a date range and pairs each query with the query that follows it in time,
 * within one site, day, user, session and filter list. It then counts how many distinct sessions
 * and users produced each pair, and drops pairs seen in only one session or by only one user. The
 * cached result is written twice: as parquet with pivots and integer counters, and as MongoDB
 * upserts keyed by date, filters, query and next query. Spark is started at the top of run and
 * stopped at its end.
 */
package com.eb.data.batch.impl

import com.eb.data.batch.Selectors.{selectColumn, selectFields}
import com.eb.data.batch.config._
import com.eb.data.batch.io.df.DataFrame.DataFrameMethods
import com.eb.data.batch.Batch
import com.eb.data.io.dataset.DatasetUtil.ColumnUtil.{generateDateTimestampUDF, generatePivotsUDF, getLastItemUDF}
import com.eb.data.io.dataset.DatasetUtil.RowUtil.{camelToSnakeCase, getCounters}
import com.eb.data.io.model.EventConstants
import com.eb.data.io.schema.SchemaConstants._
import com.mongodb.spark.MongoConnector
import org.apache.spark.SparkContext
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, count, countDistinct, from_unixtime, lead, length, not, to_date, year}
import org.apache.spark.sql.types.{IntegerType, StringType}
import org.apache.spark.sql.SparkSession
import org.mongodb.scala.model.{Filters => MongoFilters, UpdateOptions => ScalaUpdateOptions}
import org.mongodb.scala.bson.collection.immutable.{Document => ScalaDocument}
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.{ApplicationArguments, ApplicationRunner, SpringApplication}
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration
import org.springframework.boot.context.properties.ConfigurationProperties

import scala.beans.BeanProperty
import scala.collection.JavaConversions.mapAsJavaMap

/**
  * {@link com.eb.data.batch.impl.NextQueriesBatch} entry point
  */
object NextQueriesBatchMainClass {

  /**
   * Hands control to Spring, which builds NextQueriesBatch and calls its run method because it is
   * an ApplicationRunner.
   */
  def main(args: Array[String]): Unit = {
    SpringApplication.run(classOf[NextQueriesBatch], args: _*)
  }
}

/**
  * Object holding for [[NextQueriesBatch]] related constants values
  */
object NextQueriesConstants {

  /**
   * Counter columns copied into the $set part of each MongoDB upsert through getCounters.
   */
  val NextQueriesWriterCounters = List(
    UserCountMongo,
    SessionCountMongo
  )

  val NextQueriesBatchAppName = "NextQueriesBatch"

  val NextQueryNormalized = "NextQueryNormalized"
  val QueriesPerSession = "queries_per_session"
  val SessionCountSum = "sessionCountSum"
}

/**
  * This job get all the queries grouped by session, site_id and user and creates n:m relationships between
  * a query and the following up queries for the same session.
  */
@SpringBootApplication(
  exclude = Array(classOf[MongoAutoConfiguration]),
  scanBasePackages = Array("com.eb.data.batch.config")
)
/**
 * Properties under the next-queries prefix bind to the bean properties below, such as outputPath,
 * mongoCollection and queryLengthThreshold.
 */
@ConfigurationProperties("next-queries")
class NextQueriesBatch @Autowired()(
                                     @BeanProperty var sparkConfig: SparkConfig,
                                     @BeanProperty var inputConfig: InputConfig,
                                     @BeanProperty var databaseConfig: DatabaseConfig
                                   ) extends Serializable with ApplicationRunner with Batch {

  @BeanProperty var appName: String = NextQueriesConstants.NextQueriesBatchAppName
  @BeanProperty var outputPath: String = _
  @BeanProperty var mongoCollection: String = _
  /**
   * Minimum length of the normalized query, checked with geq: with 2, "ab" is kept and "a" is
   * dropped.
   */
  @BeanProperty var queryLengthThreshold: Int = 2

  @throws[InterruptedException]
  override def run(args: ApplicationArguments): Unit = {

    // A new SparkContext is created for each run, and the session reuses its conf; it is stopped
    // after both outputs are written.
    val sparkContext: SparkContext = new SparkContext(sparkConfig.getSparkConf(appName))
    val sparkSession: SparkSession = SparkSession.builder.config(sparkContext.getConf).getOrCreate()
    import sparkSession.implicits._

    // Events without a session or user are removed before the windows below, which partition on
    // them. Timestamp is in milliseconds, so it is divided by 1000 before from_unixtime to derive
    // the year.
    val queryEventsDf = read(sparkSession, inputConfig.path,
      MmDdHhPartitioning, inputConfig.getStartDate, inputConfig.getEndDate
    ).filter(isQuery)
      // Extracting user, session and query fields
      .withColumn(EventConstants.User, selectFields(EventConstants.User))
      .withColumn(EventConstants.Session, selectFields(EventConstants.Session))
      .filter(col(EventConstants.Session).isNotNull and col(EventConstants.User).isNotNull)
      .withColumn(EventConstants.QueryNormalized, selectFields(EventConstants.QueryNormalized))
      .filter(length(col(EventConstants.QueryNormalized)).geq(queryLengthThreshold))
      .withColumn(Query, selectFields(EventConstants.Query))
      .withColumn(Yyyy, year(to_date(from_unixtime($"$Timestamp" / 1000))).cast(StringType))

    // This window has no ordering, so count over it gives the total number of query events in each
    // session group.
    val queriesPerSessionWindow = Window
      .partitionBy(SiteId, Yyyy, MmDd, EventConstants.User, EventConstants.Session, EventConstants.FiltersList)

    // A group with one query cannot form a pair, so it is removed before lead is applied.
    val queriesPerSessionDf = queryEventsDf.withColumn(
      NextQueriesConstants.QueriesPerSession, count(EventConstants.Session).over(queriesPerSessionWindow))
      .filter(col(NextQueriesConstants.QueriesPerSession) > 1)
      .drop(NextQueriesConstants.QueriesPerSession)

    val queryNextQueryWindow = Window
      .partitionBy(SiteId, Yyyy, MmDd, EventConstants.User, EventConstants.Session, EventConstants.FiltersList)
      .orderBy(EventConstants.Timestamp)

    // lead by one takes the next event by timestamp, and the last event of each group gets null
    // and is dropped. For "shoes", "shoes", "boots", the pairs shoes->shoes (same normalized
    // query), shoes->boots and boots->null give only shoes->boots.
    val queryPairsPerUserSessionDf = queriesPerSessionDf
      .withColumn(NextQuery, lead(col(Query), 1).over(queryNextQueryWindow))
      .withColumn(NextQueriesConstants.NextQueryNormalized,
        lead(col(EventConstants.QueryNormalized), 1).over(queryNextQueryWindow))
      .filter(col(NextQuery).isNotNull)
      .filter(not(selectColumn(EventConstants.QueryNormalized)
        .equalTo(selectColumn(NextQueriesConstants.NextQueryNormalized))))

    // The first groupBy counts distinct sessions per user for each pair. The second sums those
    // counts and counts the users. For example, user A in two sessions and user B in one give
    // SessionCount 3 and UserCount 2, which passes the filter. Filters is the last item of
    // FiltersLst. The frame is cached because both outputs read it.
    val nextQueriesBaseDF = queryPairsPerUserSessionDf
      .groupBy(Yyyy, MmDd, Mm, Dd, SiteId, FiltersLst, EventConstants.User,
        EventConstants.QueryNormalized, NextQuery)
      .agg(countDistinct(EventConstants.Session).as(SessionCount)) //SessionCount is a session subcount by user
      .groupBy(Yyyy, MmDd, Mm, Dd, SiteId, FiltersLst, EventConstants.QueryNormalized, NextQuery)
      .agg(
        org.apache.spark.sql.functions.sum(SessionCount).as(NextQueriesConstants.SessionCountSum), // Actual session count
        count(EventConstants.User).as(UserCount)
      ).drop(SessionCount)
      .withColumnRenamed(NextQueriesConstants.SessionCountSum, SessionCount)
      .filter(col(SessionCount) > 1 && col(UserCount) > 1)
      .withColumnRenamed(EventConstants.QueryNormalized, Query)
      .withColumn(Filters, getLastItemUDF(selectColumn(FiltersLst)))
      .withColumn(Date, generateDateTimestampUDF(
        selectColumn(Yyyy), selectColumn(Mm), selectColumn(Dd)
      )).cache()

    /** **
      * Output write
      * **/
    val parquetDF = nextQueriesBaseDF.withColumn(Pivots, generatePivotsUDF()(selectColumn(Filters)))
      .withColumn(SessionCount, col(SessionCount).cast(IntegerType))
      .withColumn(UserCount, col(UserCount).cast(IntegerType))
      .drop(Mm, Dd, Date)

    /** **
      * MongoDB upsert
      * **/
    val mongoDF = nextQueriesBaseDF
      .toDF(nextQueriesBaseDF.columns.map(camelToSnakeCase) : _*)
      .drop(Yyyy, Mm, Dd, MmDd)

    val uri = databaseConfig.uri
    val ssmCredentialsPath = databaseConfig.credentialsPath
    val mongoPrefix = databaseConfig.mongodbPrefix
    // Connection options passed with the URI and credentials path when the per-instance write
    // configs are built.
    val options = mapAsJavaMap(Map("ssl" -> databaseConfig.ssl.toString, MapMongoDbPrefixKey -> mongoPrefix))

    // Each pair holds a write config and its rows. Every row is upserted on date, filters, query
    // and next query, using the snake_case column names. $setOnInsert sets the filter list only
    // when a document is created, while $set overwrites the counters on each run, so re-running a
    // date replaces the counts instead of adding to them.
    generateInstanceDFs(mongoDF, mongoCollection, uri, ssmCredentialsPath, options)
      .foreach {
        case (writeConfig, writeData) =>
          val mongoConnector = MongoConnector(writeConfig.asOptions)

          writeData.rdd.foreach(item => mongoConnector.withCollectionDo(writeConfig,
            { collection: com.mongodb.client.MongoCollection[ScalaDocument] =>
              collection.updateOne(
                MongoFilters.and(
                  MongoFilters.eq(Date, new java.sql.Date(item.getAs[java.util.Date](Date).getTime)),
                  MongoFilters.eq(Filters, item.getAs(Filters): String),
                  MongoFilters.eq(Query, item.getAs[String](Query)),
                  MongoFilters.eq(NextQueryMongo, item.getAs[String](NextQueryMongo))
                ),
                ScalaDocument(
                  "$setOnInsert" -> ScalaDocument(
                    FiltersLstMongo -> item.getAs[Seq[String]](FiltersLstMongo)
                  ),
                  "$set" -> getCounters(item, NextQueriesConstants.NextQueriesWriterCounters)),
                ScalaUpdateOptions().upsert(true)
              )
            }))
      }

    // The parquet output is written after the MongoDB upserts; the Mm, Dd and Date columns are
    // dropped from it.
    parquetDF.save(outputPath)

    sparkContext.stop()
  }
}
