/*
 * Starts Spring Boot with TopFacetsBatch as the application class, passing arguments through.
 */
package com.eb.data.batch.impl

import org.springframework.boot.SpringApplication

/**
  * Application entry point
  */

object TopFacetsBatchMainClass {
  def main(args: Array[String]) {
    SpringApplication.run(classOf[TopFacetsBatch], args: _*)
  }
}
