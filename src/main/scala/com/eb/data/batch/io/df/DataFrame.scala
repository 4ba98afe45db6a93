/*
 * Adds an implicit save method to Spark DataFrames. It shuffles the data into four partitions and
 * overwrites outputPath with Parquet, nested in directories by partitionKeys, which default to
 * Yyyy, MmDd and SiteId.
 */
package com.eb.data.batch.io.df

import com.eb.data.io.model.EventConstants
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.SaveMode
object DataFrame {

  implicit class DataFrameMethods(df: DataFrame) {
    val repartitionFactor = 4

    def save(outputPath: String, partitionKeys: Seq[String] = Seq(EventConstants.Yyyy, EventConstants.MmDd, EventConstants.SiteId)): Unit = {

      df.repartition(repartitionFactor)
        .write.mode(SaveMode.Overwrite)
        .partitionBy(partitionKeys: _*)
        .option("basepath", outputPath)
        .parquet(outputPath)
    }
  }
}
