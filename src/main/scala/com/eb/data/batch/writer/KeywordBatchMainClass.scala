/*
 * Starts Spring Boot with KeywordBatch, which runs the keyword job.
 */
package com.eb.data.batch.writer

import org.springframework.boot.SpringApplication

object KeywordBatchMainClass {
  def main(args: Array[String]): Unit = {
    SpringApplication.run(classOf[KeywordBatch], args: _*)
  }
}
