// Local helper for reading what a batch wrote: prints the rows of a parquet output
// (`parquet <path>`) or the documents of a collection on the local MongoDB stand-in
// (`mongo <database> <collection>`).
package com.eb.data.stubs

import com.eb.data.logging.LoggingConfiguration
import com.mongodb.client.MongoClients
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.types.MapType

import scala.collection.JavaConverters._

object ShowOutput {
  def main(args: Array[String]): Unit = args.toList match {
    case "parquet" :: path :: Nil =>
      LoggingConfiguration.updateLog4jConfiguration()
      val spark = SparkSession.builder.master("local[*]").config("spark.driver.host", "localhost")
        .config("spark.ui.enabled", "false").getOrCreate()
      val df = spark.read.parquet(path)
      df.orderBy(df.schema.fields.filterNot(_.dataType.isInstanceOf[MapType]).map(field => df(field.name)): _*)
        .show(1000, truncate = false)
      spark.stop()
    case "mongo" :: database :: collection :: Nil =>
      val client = MongoClients.create("mongodb://localhost:27017")
      client.getDatabase(database).getCollection(collection).find().asScala.foreach(doc => println(doc.toJson))
      client.close()
    case _ => println("usage: ShowOutput parquet <path> | mongo <database> <collection>")
  }
}
