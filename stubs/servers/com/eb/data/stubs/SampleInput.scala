// Stand-in for the upstream event pipeline: turns raw events (JSON lines) through EventParse.parse
// into parquet in Schemas.eventSchema, partitioned as <output>yyyy=YYYY/mmddhh=MMDDHH/, the layout
// Batch.read expects. Malformed events are left out, as parse gives null for them.
package com.eb.data.stubs

import com.eb.data.io.model.EventParse
import com.eb.data.io.schema.{SchemaConstants, Schemas}
import org.apache.spark.sql.{SaveMode, SparkSession}

import scala.io.Source

object SampleInput {

  def write(events: Seq[String], outputPath: String): Unit = {
    val spark = SparkSession.builder.master("local[*]").appName("SampleInput")
      .config("spark.driver.host", "localhost").config("spark.ui.enabled", "false").getOrCreate()
    try {
      val rows = events.filter(_.trim.nonEmpty).map(EventParse.parse).filter(_ != null)
      spark.createDataFrame(spark.sparkContext.parallelize(rows, 1), Schemas.eventSchema)
        .write.mode(SaveMode.Overwrite).partitionBy(SchemaConstants.Yyyy, SchemaConstants.MmDdHh).parquet(outputPath)
    } finally spark.stop()
  }

  /** Arguments: the JSON lines file and the output path (ending in "/"). */
  def main(args: Array[String]): Unit = {
    val source = Source.fromFile(args(0), "UTF-8")
    try write(source.getLines.toList, args(1)) finally source.close()
  }
}
