/*
 * Spark aggregate returning the most frequent non-null string per group: update counts each value
 * in a map buffer, merge sums two partial maps, evaluate picks the highest count.
 */
package com.eb.data.io.dataset

import org.apache.spark.sql.expressions._
import org.apache.spark.sql.types._
import org.apache.spark.sql.Row

class ModeFunction extends UserDefinedAggregateFunction {
  override def inputSchema: StructType =
    StructType(StructField("value", StringType) :: Nil)

  override def bufferSchema: StructType = StructType(
    StructField("frequencyMap", MapType(StringType, LongType)) :: Nil
  )

  override def dataType: DataType = StringType

  override def deterministic: Boolean = true

  override def initialize(buffer: MutableAggregationBuffer): Unit = {
    buffer.update(0, scala.collection.immutable.Map[String, Long]())
  }

  override def update(buffer: MutableAggregationBuffer, input: Row): Unit = {
    // Null inputs are skipped, so they are never counted or returned.
    if (!input.isNullAt(0)) {
      val inpString = input.getAs[String](0)
      val existingMap = buffer.getAs[Map[String, Long]](0)

      buffer.update(0, existingMap +
        (if (existingMap contains inpString)
          inpString -> (existingMap(inpString) + 1)
        else
          inpString -> 1L
          ))
    }
  }

  override def merge(buffer1: MutableAggregationBuffer, buffer2: Row): Unit = {
    val map1 = buffer1.getAs[Map[String, Long]](0)
    val map2 = buffer2.getAs[Map[String, Long]](0)

    // Entries from map2 replace map1's with the summed count, so {a->2} merged with {a->3, b->1}
    // gives {a->5, b->1}.
    buffer1.update(0, map1 ++ map2.map { case (k, v) => k -> (v + map1.getOrElse(k, 0L)) })
  }

  override def evaluate(buffer: Row): String = {
    val occurrences = buffer.getAs[Map[String, Long]](0)
    // A group with no non-null values yields an empty string, not null.
    if (occurrences.isEmpty) {
      ""
    } else {
      // Ties go to whichever maximal entry the map iterates first.
      occurrences.maxBy(_._2)._1
    }
  }
}
