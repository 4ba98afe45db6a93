/*
 * Builds query-reformulation pairs from event data and writes them out as parquet-style rows for
 * the synonymize job, launched from a Spring Boot runner whose fields are bound from "synonymize"
 * properties. run reads query and click events for the configured date range and keeps sessions
 * with more than one event. It turns each session's events, ordered by timestamp, into query to
 * next-query or product pairs through ProcessUDF. It then counts sessions and users per pair, per
 * day and filter set, and adds pivot columns. The Spark context it creates is stopped once the
 * save returns.
 */
package com.eb.data.batch.impl

import com.eb.data.batch.io.df.DataFrame._
import com.eb.data.io.model.EventConstants._
import com.eb.data.batch.config.{InputConfig, SparkConfig}
import com.eb.data.batch.{Batch, Selectors}
import com.eb.data.io.dataset.DatasetUtil.ColumnUtil.{generateDateTimestampUDF, generatePivotsUDF, getLastItemUDF}
import com.eb.data.io.model.EventConstants
import com.eb.data.io.schema.SchemaConstants
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{IntegerType, StringType}
import org.apache.spark.sql.{Column, SparkSession}
import org.apache.spark.SparkContext
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.{ApplicationArguments, ApplicationRunner}
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration
import org.springframework.boot.context.properties.ConfigurationProperties
import scala.beans.BeanProperty

/**
	* Spark Synonymize batch job executor class
	*/
@SpringBootApplication(exclude = Array(classOf[MongoAutoConfiguration]), scanBasePackages = Array("com.eb.data.batch.config"))
@ConfigurationProperties("synonymize")
class SynonymizeBatch @Autowired()(@BeanProperty var sparkConfig: SparkConfig,
																	 @BeanProperty var inputConfig: InputConfig)
	extends Serializable with ApplicationRunner with Batch {

	/**
		* App Name will be passed to spark configuration
		*/
	@BeanProperty var appName: String = SynonymizeConstants.SynonymizeBatchAppName

	/**
		* Output path for the Synonymize job
		*/
	@BeanProperty var outputPath: String = _

	/**
		* Entry point of the Spark synonymize job.
		* Reads events data from input path, transforms and writes data to output path.
		*
		* @param args command line arguments
		* @throws java.lang.InterruptedException
		*/
	@throws[InterruptedException]
	override def run(args: ApplicationArguments): Unit = {
		import NextQueriesConstants._
		import SynonymizeConstants._

		// The SparkContext is built from sparkConfig using appName, so setting the appName
		// property renames the Spark application.
		val sparkContext: SparkContext = new SparkContext(sparkConfig.getSparkConf(appName))
		// getOrCreate is given the context's own configuration, so the session runs on the context
		// created above, and stopping that context at the end also ends this session.
		val sparkSession = SparkSession.builder().config(sparkContext.getConf).getOrCreate()

		// read and filter events data
		val eventsDF = read(sparkSession, inputConfig.path, MmDdHhPartitioning, inputConfig.getStartDate, inputConfig.getEndDate)
			.filter(new Column(Fields).getField(Session).isNotNull)
			.filter(new Column(Fields).getField(User).isNotNull)
			.filter(isQuery or isClick)
			.withColumn(User, Selectors.selectFields(User))
			.withColumn(Session, Selectors.selectFields(Session))
			.withColumn(SchemaConstants.Yyyy, year(to_date(from_unixtime(col(SchemaConstants.Timestamp) / 1000))).cast(StringType))
			.cache()

		// Each partition is one user session on one site and day with one filter list, so a count
		// over it is the session's event count; a session with one query and one click counts 2
		// and is kept, while a lone query counts 1 and is dropped.
		val eventsPerSessionWindow = Window.partitionBy(SchemaConstants.SiteId, SchemaConstants.Yyyy, SchemaConstants.MmDd, User, Session, FiltersList)

		// Filter sessions with more than 1 event
		val eventsPerSessionDF = eventsDF
			.withColumn(QueriesPerSession, count(Session).over(eventsPerSessionWindow))
			.filter(col(QueriesPerSession) > 1)
			.drop(QueriesPerSession)

		// For each user session, find unique query -> (query or product)* pairs for reformulation in that session.
		val mappedEventsPerUserSessionDF = eventsPerSessionDF
			.withColumn(Type, ClassifyEventsUDF(col(SchemaConstants.Sink), Selectors.selectFields(TotalHits))) //Classify events based on presence of a field

		// With an orderBy, Spark's default window frame runs from the partition start to the
		// current row, so collect_list gives each row a growing prefix of the session's
		// time-ordered events.
		val sortedEventsPerSessionWindow = eventsPerSessionWindow.orderBy(asc(Timestamp))
		// Each list entry holds the event type set by ClassifyEventsUDF, the query text and the
		// product id; fields missing from an event become null in the struct.
		val eventListPerUserSessionDF = mappedEventsPerUserSessionDF.withColumn(EventList, collect_list(struct(col(Type), col("fields.q"), col("fields.productId"))).over(sortedEventsPerSessionWindow))

		// Grouping collapses each session to one row. Every row's list is a prefix of the full
		// list, and Spark orders arrays element by element with a shorter prefix first, so max
		// keeps the complete ordered list. ProcessUDF turns it into pairs, and explode gives one
		// row per pair; a session yielding no pairs produces no rows.
		val queryPairsPerUserSessionDF = eventListPerUserSessionDF
			.groupBy(SchemaConstants.SiteId, SchemaConstants.Yyyy, SchemaConstants.MmDd, SchemaConstants.Mm, SchemaConstants.Dd, User, Session, FiltersList)
			.agg(max(EventList).as(EventList))
			.withColumn(SynonymList, ProcessUDF(Selectors.selectColumn(EventList)))
			.withColumn(Synonym, explode(col(SynonymList)))
			.withColumn(QueryNextQueryMap, ConvertToMapUDF(col(Synonym)))
			.withColumn(SchemaConstants.Query, col(QueryNextQueryMap).getField(SchemaConstants.Query))
			.withColumn(SchemaConstants.NextQuery, col(QueryNextQueryMap).getField(SchemaConstants.NextQuery))
			.withColumn(EventConstants.ProductId, col(QueryNextQueryMap).getField(ProductId))

		// The first aggregation counts distinct sessions per user for each pair, leaving one row
		// per user. The second sums those counts and counts the rows as users: user A with two
		// sessions and user B with one give SessionCount 3 and UserCount 2.
		val synonymizeBaseDF = queryPairsPerUserSessionDF
			.groupBy(SchemaConstants.Yyyy, SchemaConstants.MmDd, SchemaConstants.Mm, SchemaConstants.Dd, SchemaConstants.SiteId, SchemaConstants.FiltersLst, User, SchemaConstants.Query, SchemaConstants.NextQuery, EventConstants.ProductId)
			.agg(countDistinct(Session).as(SchemaConstants.SessionCount))
			.groupBy(SchemaConstants.Yyyy, SchemaConstants.MmDd, SchemaConstants.Mm, SchemaConstants.Dd, SchemaConstants.SiteId, SchemaConstants.FiltersLst, SchemaConstants.Query, SchemaConstants.NextQuery, EventConstants.ProductId)
			.agg(sum(SchemaConstants.SessionCount).as(SessionCountSum), count(User).as(SchemaConstants.UserCount))
			.drop(SchemaConstants.SessionCount)
			.withColumnRenamed(SessionCountSum, SchemaConstants.SessionCount)
			.withColumn(SchemaConstants.Filters, getLastItemUDF(Selectors.selectColumn(SchemaConstants.FiltersLst)))
			.withColumn(SchemaConstants.Date, generateDateTimestampUDF(
				Selectors.selectColumn(SchemaConstants.Yyyy), Selectors.selectColumn(SchemaConstants.Mm), Selectors.selectColumn(SchemaConstants.Dd)))
			.cache()

		// Sum and count produce long values, so both counts are cast to integers. Helper columns
		// used to derive the pivots and the date are dropped before the save.
		val parquetDF =
			synonymizeBaseDF
				.withColumn(SchemaConstants.Pivots, generatePivotsUDF()(Selectors.selectColumn(SchemaConstants.Filters)))
				.withColumn(SchemaConstants.SessionCount, col(SchemaConstants.SessionCount).cast(IntegerType))
				.withColumn(SchemaConstants.UserCount, col(SchemaConstants.UserCount).cast(IntegerType))
				.drop(SchemaConstants.Mm, SchemaConstants.Dd, SchemaConstants.Date, SchemaConstants.Filters, SchemaConstants.FiltersLst)

		// write data
		parquetDF.save(outputPath)

		// shutdown spark context
		sparkContext.stop()
	}
}
