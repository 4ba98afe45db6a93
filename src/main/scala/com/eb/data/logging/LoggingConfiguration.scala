package com.eb.data.logging

import org.apache.logging.log4j.Level
import org.apache.logging.log4j.core.config.Configurator

object LoggingConfiguration {

  /**
   * Keeps Spark, Hadoop and the Mongo driver at WARN, so a batch's log shows its own progress.
   */
  def updateLog4jConfiguration(): Unit = {
    Seq("org.apache.spark", "org.sparkproject", "org.apache.hadoop", "org.apache.parquet", "org.mongodb.driver")
      .foreach(Configurator.setLevel(_, Level.WARN))
  }
}
