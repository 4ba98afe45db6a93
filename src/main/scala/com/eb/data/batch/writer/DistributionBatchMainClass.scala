/*
 * Launches DistributionBatch through Spring Boot, which then invokes its run method.
 */
package com.eb.data.batch.writer

import org.springframework.boot.SpringApplication

object DistributionBatchMainClass {
  def main(args: Array[String]): Unit = {
    SpringApplication.run(classOf[DistributionBatch], args: _*)
  }
}
