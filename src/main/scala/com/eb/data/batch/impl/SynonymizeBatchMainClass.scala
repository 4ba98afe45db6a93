package com.eb.data.batch.impl

import org.springframework.boot.SpringApplication

/**
  * Spark Synonymize batch job entry class
  *
  */

object SynonymizeBatchMainClass {

	def main(args: Array[String]): Unit = {
		// Spring Boot builds SynonymizeBatch and then calls its ApplicationRunner run method with
		// these arguments.
		SpringApplication.run(classOf[SynonymizeBatch], args: _*)
	}

}
