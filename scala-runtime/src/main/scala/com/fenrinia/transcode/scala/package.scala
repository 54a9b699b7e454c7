/*
 * Aliases schema types to Scala and Java types for the converter signatures; Party and ContractId
 * are string wrappers.
 */
package com.fenrinia.transcode

import java.time.{Instant, LocalDate}

package object scala {
  type Unit      = _root_.scala.Unit
  type Bool      = Boolean
  type Text      = String
  type Int64     = Long
  type Numeric   = BigDecimal
  type Timestamp = Instant
  type Date      = LocalDate
  case class Party(value: String)
  /**
   * T appears in no field, so equality compares only the string value.
   */
  case class ContractId[T](value: String)
  type Optional[T] = Option[T]
  type List[T]     = _root_.scala.List[T]
  type TextMap[T]  = Map[String, T]
  type GenMap[K, V] = Map[K, V]
}
