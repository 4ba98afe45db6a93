/*
 * Builds the shared SparkConf for batch jobs, with a local master on request, and turns a date
 * argument into a java.util.Date, where "none" means midnight of the given DateTime or the
 * midnight a day before it.
 */
package com.eb.data.batch

import java.util.Date

import com.eb.data.logging.LoggingConfiguration
import org.apache.spark.SparkConf
import org.joda.time.DateTime

trait BatchMainClass {

  def configureSpark(appName: String, useLocalMaster: Boolean): SparkConf = {
    val sparkConf = new SparkConf()
      .setAppName(appName)
      .set("mapreduce.fileoutputcommitter.algorithm.version", "2")
      .set("spark.sql.parquet.cacheMetadata", "false")
      .set("spark.streaming.stopGracefullyOnShutdown", "true")
      .set("fs.s3a.acl.default", "BucketOwnerFullControl")
      .set("spark.sql.sources.partitionOverwriteMode", "dynamic")
    if (useLocalMaster) {
      sparkConf.setMaster("local[*]")
      sparkConf.set("spark.driver.host", "localhost")
    }
    LoggingConfiguration.updateLog4jConfiguration
    sparkConf
  }

  def getDateTime(date: String, datetime: DateTime, isFrom: Boolean): Date = {
    // The "none" check ignores case, and any other string is parsed by Joda's DateTime
    // constructor.
    if (date.toLowerCase == "none") {
      val midnight = datetime
        .withDayOfMonth(datetime.getDayOfMonth)
        .withHourOfDay(0)
        .withMinuteOfHour(0)
        .withSecondOfMinute(0)
        .withMillisOfSecond(0)
      // For example, 14:30 on day 5 gives day 4 at 00:00 when isFrom, or day 5 at 00:00 otherwise.
      if (isFrom) midnight.minusDays(1).toDate else midnight.toDate
    } else new DateTime(date).toDate
  }
}
