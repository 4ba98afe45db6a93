package com.eb.data.batch.config

import java.time.temporal.ChronoUnit
import java.time.{ZoneId, ZonedDateTime}

import org.junit.Assert.assertEquals
import org.junit.Test

/** The dates every batch reads, as Spring sets them: the time zone after the config is made. */
class InputConfigTest {

  @Test
  def yesterdayStartsAtMidnightInTheConfiguredTimeZone(): Unit = {
    val config = new InputConfig
    config.setTimeZone("Pacific/Kiritimati")
    config.setDate("yesterday")
    val midnight = ZonedDateTime.now(ZoneId.of("Pacific/Kiritimati")).truncatedTo(ChronoUnit.DAYS)
    assertEquals((midnight.minusDays(1), midnight), (config.getStartDate, config.getEndDate))
  }
}
