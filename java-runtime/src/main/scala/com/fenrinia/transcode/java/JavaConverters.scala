/*
 * Converts between DynamicValue and Java types for generated Java code. Converters with no
 * parameters are Function fields that the code reads as static members. Containers, maps and
 * contract ids have methods that take a converter per element type and build a converter for the
 * whole, and Numeric has one that takes the scale. The err helper lets generated code throw from
 * inside an expression.
 */
package com.fenrinia.transcode.java

import com.fenrinia.transcode.schema.DynamicValue

import java.time.{Instant, LocalDate}
import java.util.function.Function
import scala.annotation.static
import scala.collection.mutable
import scala.jdk.CollectionConverters.*
import scala.jdk.OptionConverters.*

class JavaConverters

// scalafmt: { maxColumn = 300 }
object JavaConverters {
  // Generated code reads these converters as static fields; @static vals must come before any non-static field.
  @static val toUnit: Function[Unit, DynamicValue]                       = _ => DynamicValue.Unit
  /**
   * Calls DynamicValue.unit on dv and drops its result, then returns a new Unit.
   */
  @static val fromUnit: Function[DynamicValue, Unit]                     = dv => { DynamicValue.unit(dv); Unit() }
  @static val toBool: Function[java.lang.Boolean, DynamicValue]          = value => DynamicValue.Bool(value)
  @static val fromBool: Function[DynamicValue, java.lang.Boolean]        = dv => DynamicValue.bool(dv)
  @static val toText: Function[String, DynamicValue]                     = value => DynamicValue.Text(value)
  @static val fromText: Function[DynamicValue, String]                   = dv => DynamicValue.text(dv)
  @static val toInt64: Function[java.lang.Long, DynamicValue]            = value => DynamicValue.Int64(value)
  @static val fromInt64: Function[DynamicValue, java.lang.Long]          = dv => DynamicValue.int64(dv)
  // timestamps are carried as microseconds since the epoch
  @static val toTimestamp: Function[Instant, DynamicValue]               = value => DynamicValue.Timestamp(value.getEpochSecond * 1000000 + value.getNano / 1000)
  /**
   * Integer division and remainder truncate toward zero. For -1 microseconds this gives second 0
   * and nano adjustment -1000, which Instant.ofEpochSecond normalises to one microsecond before
   * the epoch. Encoding that again gives -1 × 1000000 + 999999 = -1, the original value.
   */
  @static val fromTimestamp: Function[DynamicValue, Instant]             = dv => Instant.ofEpochSecond(DynamicValue.timestamp(dv) / 1000000, DynamicValue.timestamp(dv) % 1000000 * 1000)
  @static val toDate: Function[LocalDate, DynamicValue]                  = value => DynamicValue.Date(value.toEpochDay.toInt)
  @static val fromDate: Function[DynamicValue, LocalDate]                = dv => LocalDate.ofEpochDay(DynamicValue.date(dv))
  @static val toParty: Function[Party, DynamicValue]                     = value => DynamicValue.Party(value.value)
  @static val fromParty: Function[DynamicValue, Party]                   = dv => Party(DynamicValue.party(dv))

  /** setScale without a rounding mode throws ArithmeticException when value has more fraction digits than scale. */
  def toNumeric(scale: Int): Function[java.math.BigDecimal, DynamicValue] = value => DynamicValue.Numeric(value.setScale(scale).toPlainString)
  /**
   * Both directions go through setScale with no rounding, so "1.5000000000" at scale 10 passes
   * unchanged.
   */
  def fromNumeric(scale: Int): Function[DynamicValue, java.math.BigDecimal] = dv => java.math.BigDecimal(DynamicValue.numeric(dv)).setScale(scale)
  def toContractId[T](conv: Function[T, DynamicValue]): Function[ContractId[T], DynamicValue] = value => DynamicValue.ContractId(value.value)
  def fromContractId[T](conv: Function[DynamicValue, T]): Function[DynamicValue, ContractId[T]] = dv => ContractId(DynamicValue.contractId(dv))
  /**
   * Elements are converted one by one, in list order.
   */
  def toList[A](conv: Function[A, DynamicValue]): Function[java.util.List[A], DynamicValue] = value => DynamicValue.List(value.asScala.map(conv(_)).toSeq)
  def fromList[A](conv: Function[DynamicValue, A]): Function[DynamicValue, java.util.List[A]] = dv => DynamicValue.list(dv).map(conv(_)).asJava
  def toOptional[A](conv: Function[A, DynamicValue]): Function[java.util.Optional[A], DynamicValue] = value => DynamicValue.Optional(value.toScala.map(conv(_)))
  def fromOptional[A](conv: Function[DynamicValue, A]): Function[DynamicValue, java.util.Optional[A]] = dv => DynamicValue.optional(dv).map(conv(_)).toJava
  def toTextMap[V](conv: Function[V, DynamicValue]): Function[java.util.Map[String, V], DynamicValue] = value => DynamicValue.TextMap(value.asScala.map((k, v) => k -> conv(v)))
  def fromTextMap[V](conv: Function[DynamicValue, V]): Function[DynamicValue, java.util.Map[String, V]] = dv => DynamicValue.textMap(dv).map((k, v) => k -> conv(v)).asJava
  def toGenMap[K, V](kConv: Function[K, DynamicValue], vConv: Function[V, DynamicValue]): Function[java.util.Map[K, V], DynamicValue] =
    // Entries follow the Java map's iteration order. A map built by fromGenMap keeps the dynamic
    // value's order, so encoding it again gives the same value.
    value => DynamicValue.GenMap(value.asScala.map((k, v) => kConv(k) -> vConv(v)))
  /** A linked map keeps the entries in the order of the dynamic value, so converting back gives the same value. */
  def fromGenMap[K, V](kConv: Function[DynamicValue, K], vConv: Function[DynamicValue, V]): Function[DynamicValue, java.util.Map[K, V]] =
    // If two keys convert to equal K values, the later value replaces the earlier one but keeps
    // the first key's position.
    dv => mutable.LinkedHashMap.from(DynamicValue.genMap(dv).map((k, v) => kConv(k) -> vConv(v))).asJava

  /** The result type A lets this be used as any expression, since it always throws. */
  def err[A](msg: String): A = throw new IllegalArgumentException(msg)
}
