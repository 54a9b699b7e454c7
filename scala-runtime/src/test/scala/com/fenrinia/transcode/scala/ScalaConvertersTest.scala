/*
 * Round-trips values through the runtime converters, covering numeric scale, instants and dates
 * before the epoch, and nested map and list converters.
 */
package com.fenrinia.transcode.scala

import com.fenrinia.transcode.scala.ScalaConverters.*
import org.junit.Assert.*
import org.junit.Test

import java.time.{Instant, LocalDate}

class ScalaConvertersTest {
  @Test def convertsValuesBothWays(): scala.Unit = {
    // The result has scale 2, as set by the argument, not the input's exponent form.
    assertEquals(BigDecimal("1000.00"), fromNumeric(2)(toNumeric(2)(BigDecimal("1E+3"))))
    // 1.25 cannot fit one decimal place without rounding, so this expects an exception.
    assertThrows(classOf[ArithmeticException], () => toNumeric(1)(BigDecimal("1.25")))
    val beforeEpoch = Instant.ofEpochSecond(0, -1000)
    assertEquals(beforeEpoch, fromTimestamp(toTimestamp(beforeEpoch)))
    assertEquals(LocalDate.of(1969, 12, 31), fromDate(toDate(LocalDate.of(1969, 12, 31))))
    val map = Map("a" -> List(1L), "b" -> Nil)
    assertEquals(map, fromTextMap(fromList(fromInt64))(toTextMap(toList(toInt64))(map)))
  }
}
