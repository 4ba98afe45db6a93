/*
 * Builds one summary row per user session from query, click and add-to-cart events, as a Spark
 * batch launched through Spring Boot. The main object starts Spring, which binds configuration
 * into the batch bean and then calls its run method. That method reads events in the configured
 * date range and keeps only identified users. It groups them by year, day, site, user and session,
 * counting each event type. It then adds a session duration and filter-derived columns and writes
 * the result partitioned by year, day and site.
 */
package com.eb.data.batch.impl

import com.eb.data.batch.config.{InputConfig, SparkConfig}
import com.eb.data.batch.impl.SessionEngagementConstants._
import com.eb.data.batch.io.df.DataFrame._
import com.eb.data.batch.{Batch, Function, Promoters, Selectors}
import com.eb.data.io.dataset.DatasetUtil.ColumnUtil._
import com.eb.data.io.model.EventConstants
import com.eb.data.io.model.EventConstants.{City, Country}
import com.eb.data.io.model.EventParse.{UserParam, _}
import com.eb.data.io.model.SinkConstants.{Add2Cart, Click, Query}
import com.eb.data.io.schema.SchemaConstants._
import org.apache.spark.SparkContext
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.StringType
import org.apache.spark.sql.SparkSession
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.boot.{ApplicationArguments, ApplicationRunner, SpringApplication}

import scala.beans.BeanProperty

object SessionEngagementBatchMainClass {

  def main(args: Array[String]): Unit = {
    // Spring calls run once the context is ready, because the batch is an ApplicationRunner.
    SpringApplication.run(classOf[SessionEngagementBatch], args: _*)
  }
}

/**
 * Column names used as aliases for the aggregated and derived session columns.
 */
object SessionEngagementConstants {

  val SessionEngagementBatchAppName = "SessionEngagementBatch"

  val User = UserParam
  val Session = SessionParam
  val UserType = "userType"
  val SessionStart = "sessionStart"
  val SessionEnd = "sessionEnd"
  val SessionDuration = "sessionDuration"

  val QueryCountNoDefault = "queryCountNoDefault"
  val ClickCountNoDefault = "clickCountNoDefault"
  val Add2CartCountNoDefault = "add2CartCountNoDefault"
}

/**
 * Mongo auto-configuration is excluded, and the scan covers only the config package; properties
 * under the session-engagement prefix bind through the bean setters, such as appName and
 * outputPath.
 */
@SpringBootApplication(exclude = Array(classOf[MongoAutoConfiguration]), scanBasePackages = Array("com.eb.data.batch.config"))
@ConfigurationProperties("session-engagement")
class SessionEngagementBatch @Autowired()(@BeanProperty var sparkConfig: SparkConfig,
                                          @BeanProperty var inputConfig: InputConfig) extends Serializable with ApplicationRunner with Batch {

  @BeanProperty var appName: String = SessionEngagementBatchAppName
  /**
   * Stays null unless set from configuration.
   */
  @BeanProperty var outputPath: String = _

  import Selectors._

  override def run(args: ApplicationArguments): Unit = {
    val sparkContext = new SparkContext(sparkConfig.getSparkConf(appName))
    // getOrCreate reuses an existing session if one is running, otherwise it builds one from the
    // same conf as the context.
    val sparkSession = SparkSession.builder.config(sparkContext.getConf).getOrCreate
    import sparkSession.implicits._

    // timestamps are stored in milliseconds
    val eventsDF = read(sparkSession, inputConfig.path, MmDdHhPartitioning, inputConfig.getStartDate, inputConfig.getEndDate)
      .filter(isQuery or isClick or isAdd2Cart)
      .filter(selectIdentifiedUser())
      .withColumn(HasResults, generateHasResultsUDF(selectColumn(EventConstants.Fields)))
      .withColumn(User, selectFields(UserParam))
      .withColumn(Session, selectFields(SessionParam))
      .withColumn(Yyyy, year(to_date(from_unixtime($"$Timestamp" / 1000)))
        .cast(StringType))

    // Min and max timestamp per group bound the session; first picks an arbitrary row's value,
    // since the groups have no ordering.
    val groupedDf = eventsDF
      .groupBy(Yyyy, MmDd, Mm, Dd, SiteId, User, Session)
      .agg(
        min(Timestamp) as SessionStart,
        max(Timestamp) as SessionEnd,
        Function.count(selectSink(Query)) as QueryCount,
        Function.count(selectSink(Click)) as ClickCount,
        Function.count(selectSink(Add2Cart)) as Add2CartCount,
        Function.count(selectNoDefaultOriginSink(Query)) as QueryCountNoDefault,
        Function.count(selectNoDefaultOriginSink(Click)) as ClickCountNoDefault,
        Function.count(selectNoDefaultOriginSink(Add2Cart)) as Add2CartCountNoDefault,
        Function.count(selectQuery(hasResults = false)) as QueryCountNoResults,
        Function.count(selectFirstPageSink(Click)) as FirstPageCount,
        collect_set(Promoters.promoteExtraFields(UserTypeParam)) as UserType,
        first(col(Filters)) as Filters,
        first(Promoters.promoteColumnProperty(GeoIp, City)) as City,
        first(Promoters.promoteColumnProperty(GeoIp, Country)) as Country
      )

    // Duration must be computed before SessionStart and SessionEnd are dropped below; Mm and Dd
    // served only as grouping keys.
    val finalDf = groupedDf
      .withColumn(SessionDuration, GetSessionDurationUdf(
        selectColumn(SessionStart),
        selectColumn(SessionEnd)))
      .withColumn(LangParam, Promoters.promoteFilter(LangParam))
      .withColumn(ScopeParam, Promoters.promoteFilter(ScopeParam))
      .withColumn(StoreParam, Promoters.promoteFilter(StoreParam))
      .drop(Mm, Dd, SessionStart, SessionEnd, Filters)

    finalDf.save(outputPath, Seq(EventConstants.Yyyy, EventConstants.MmDd, EventConstants.SiteId))

    // Stops the context after the write so the application can exit.
    sparkContext.stop()
  }
}
