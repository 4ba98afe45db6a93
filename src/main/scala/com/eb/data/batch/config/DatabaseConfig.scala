package com.eb.data.batch.config

import scala.beans.BeanProperty
import org.springframework.boot.context.properties.{ConfigurationProperties, EnableConfigurationProperties}
import org.springframework.context.annotation.Configuration

/**
 * Bound from properties under "database". Any field whose key is absent stays null; ssl stays true.
 */
@Configuration
@ConfigurationProperties("database")
@EnableConfigurationProperties
class DatabaseConfig extends Serializable {
    @BeanProperty var uri: String = _
    @BeanProperty var credentialsPath: String = _
    @BeanProperty var mongodbPrefix: String = _
    @BeanProperty var ssl: Boolean = true
}
