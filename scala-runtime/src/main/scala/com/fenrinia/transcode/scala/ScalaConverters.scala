/*
 * Pairs of functions convert each schema type between its Scala form and DynamicValue: each
 * to-function wraps a value in the matching DynamicValue case, and each from-function unwraps it
 * with the matching lower-case accessor. Container converters take element converters as a curried
 * first argument so they compose; for example, toList(toInt64) gives a List[Int64] =>
 * DynamicValue. Numeric converters take the scale first in the same way.
 */
package com.fenrinia.transcode.scala

import com.fenrinia.transcode.schema.DynamicValue

import java.time.{Instant, LocalDate}

// scalafmt: { maxColumn = 300 }
object ScalaConverters {
  def toUnit(unit: Unit): DynamicValue                                   = DynamicValue.Unit
  def fromUnit[A >: Unit](dv: DynamicValue): A                           = DynamicValue.unit(dv)
  def toBool(value: Boolean): DynamicValue                               = DynamicValue.Bool(value)
  def fromBool(dv: DynamicValue): Boolean                                = DynamicValue.bool(dv)
  def toText(value: Text): DynamicValue                                  = DynamicValue.Text(value)
  def fromText(dv: DynamicValue): Text                                   = DynamicValue.text(dv)
  def toInt64(value: Int64): DynamicValue                                = DynamicValue.Int64(value)
  def fromInt64(dv: DynamicValue): Int64                                 = DynamicValue.int64(dv)
  /**
   * toPlainString writes no exponent, so a value of 1.5 at scale 3 is sent as "1.500".
   */
  def toNumeric(scale: Int)(value: Numeric): DynamicValue                = DynamicValue.Numeric(value.setScale(scale).underlying.toPlainString)
  /**
   * BigDecimal.exact parses the text without rounding it to a default precision; the scale is then
   * set to the expected value.
   */
  def fromNumeric(scale: Int)(dv: DynamicValue): Numeric                 = BigDecimal.exact(DynamicValue.numeric(dv)).setScale(scale)
  // timestamps are carried as microseconds since the epoch
  def toTimestamp(value: Timestamp): DynamicValue                        = DynamicValue.Timestamp(value.getEpochSecond * 1000000 + value.getNano / 1000)
  /**
   * For 1500000 the result is 1 second plus 500000 * 1000 nanoseconds. Negative input also works:
   * -1500000 gives -1 second and -500000000 nanoseconds, which Instant normalises to -1.5 s.
   * Sub-microsecond nanoseconds are already dropped by toTimestamp.
   */
  def fromTimestamp(dv: DynamicValue): Timestamp                         = Instant.ofEpochSecond(DynamicValue.timestamp(dv) / 1000000, DynamicValue.timestamp(dv) % 1000000 * 1000)
  /**
   * The date is carried as a day count since 1970-01-01, so 1970-01-02 becomes 1.
   */
  def toDate(value: Date): DynamicValue                                  = DynamicValue.Date(value.toEpochDay.toInt)
  def fromDate(dv: DynamicValue): Date                                   = LocalDate.ofEpochDay(DynamicValue.date(dv))
  def toParty(value: Party): DynamicValue                                = DynamicValue.Party(value.value)
  def fromParty(dv: DynamicValue): Party                                 = Party(DynamicValue.party(dv))
  def toContractId[T](viewConv: T => DynamicValue)(value: ContractId[T]): DynamicValue =
    DynamicValue.ContractId(value.value)
  /**
   * Only the string id crosses the boundary; T is fixed by the caller's expected type.
   */
  def fromContractId[T](viewConv: DynamicValue => T)(dv: DynamicValue): ContractId[T] =
    ContractId(DynamicValue.contractId(dv))
  def toList[A](aConv: A => DynamicValue)(value: List[A]): DynamicValue = DynamicValue.List(value.map(aConv))
  def fromList[A](aConv: DynamicValue => A)(dv: DynamicValue): List[A]  = DynamicValue.list(dv).iterator.map(aConv).toList
  def toOptional[A](aConv: A => DynamicValue)(value: Optional[A]): DynamicValue = DynamicValue.Optional(value.map(aConv))
  def fromOptional[A](aConv: DynamicValue => A)(dv: DynamicValue): Optional[A]  = DynamicValue.optional(dv).map(aConv)
  /**
   * Passes a lazy view of converted values rather than a built Map.
   */
  def toTextMap[V](vConv: V => DynamicValue)(value: TextMap[V]): DynamicValue = DynamicValue.TextMap(value.view.mapValues(vConv))
  def fromTextMap[V](vConv: DynamicValue => V)(dv: DynamicValue): TextMap[V]  = DynamicValue.textMap(dv).iterator.map((k, v) => k -> vConv(v)).toMap
  def toGenMap[K, V](kConv: K => DynamicValue, vConv: V => DynamicValue)(value: GenMap[K, V]): DynamicValue =
    DynamicValue.GenMap(value.view.map((k, v) => kConv(k) -> vConv(v)))
  def fromGenMap[K, V](kConv: DynamicValue => K, vConv: DynamicValue => V)(dv: DynamicValue): GenMap[K, V] =
    // toMap keeps the last pair when kConv maps two entries to equal keys.
    DynamicValue.genMap(dv).iterator.map((k, v) => kConv(k) -> vConv(v)).toMap

  /**
   * Its result type A lets it stand in any expression position, such as a match's default case.
   */
  def err[A](msg: String): A = throw new IllegalArgumentException(msg)
}
