/*
 * Binds properties under "input" and derives a processing window in the configured time zone. The
 * start is midnight of today, midnight of yesterday, or midnight of an ISO date given as date, and
 * the end is that start plus batchIntervalDays.
 */
package com.eb.data.batch.config

import java.time.temporal.ChronoUnit
import java.time.{LocalDate, LocalTime, ZoneId, ZonedDateTime}

import scala.beans.BeanProperty
import org.springframework.boot.context.properties.{ConfigurationProperties, EnableConfigurationProperties}
import org.springframework.context.annotation.Configuration

@Configuration
@ConfigurationProperties("input")
@EnableConfigurationProperties
class InputConfig extends Serializable {
    @BeanProperty var timeZone: String = "UTC"
	@BeanProperty var date: String = _
    @BeanProperty var path: String = _
    @BeanProperty var batchIntervalDays: Int = 1

	/**
	 * Lazy, so the clock is read once and every later window call sees the same today.
	 */
	lazy val now = ZonedDateTime.now(ZoneId.of(timeZone))
	lazy val todayAtMidnight = now.truncatedTo(ChronoUnit.DAYS)
    val today = "today"
    val yesterday = "yesterday"

    def getStartDate: ZonedDateTime = {
    	date match {
            case `today` => todayAtMidnight
            case `yesterday` => todayAtMidnight.minusDays(1)
            // Any other value must be an ISO yyyy-MM-dd date: 2020-03-05 gives 00:00 of that day
            // in timeZone, and a null date throws here.
            case _ => ZonedDateTime.of(LocalDate.parse(date), LocalTime.MIN, ZoneId.of(timeZone))
        }
	}

	def getEndDate = {
		getStartDate.plusDays(batchIntervalDays)
	}

}
