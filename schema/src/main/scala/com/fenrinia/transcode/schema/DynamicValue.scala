package com.fenrinia.transcode.schema

/** A value in dynamic form, read back by the reader of the kind it was built as. */
sealed trait DynamicValue

object DynamicValue {
  private final case class Of(kind: String, value: Any) extends DynamicValue {
    override def toString: String = s"$kind($value)"
  }

  private def read[A](dv: DynamicValue, kind: String): A = dv match {
    case Of(`kind`, value) => value.asInstanceOf[A]
    case other             => throw new IllegalArgumentException(s"Expected $kind, got $other")
  }

  val Unit: DynamicValue                          = Of("Unit", ())
  def Bool(value: Boolean): DynamicValue          = Of("Bool", value)
  def Text(value: String): DynamicValue           = Of("Text", value)
  def Int64(value: Long): DynamicValue            = Of("Int64", value)
  /** A decimal number in plain text. */
  def Numeric(value: String): DynamicValue        = Of("Numeric", value)
  /** Microseconds since the epoch. */
  def Timestamp(micros: Long): DynamicValue       = Of("Timestamp", micros)
  /** Days since the epoch. */
  def Date(days: Int): DynamicValue               = Of("Date", days)
  def Party(value: String): DynamicValue          = Of("Party", value)
  def ContractId(value: String): DynamicValue     = Of("ContractId", value)
  def List(values: Seq[DynamicValue]): DynamicValue = Of("List", values.toVector)
  def Optional(value: Option[DynamicValue]): DynamicValue = Of("Optional", value)
  def TextMap(entries: Iterable[(String, DynamicValue)]): DynamicValue = Of("TextMap", entries.toMap)
  def GenMap(entries: Iterable[(DynamicValue, DynamicValue)]): DynamicValue = Of("GenMap", entries.toVector)
  /** The fields in their declared order. */
  def Record(fields: DynamicValue*): DynamicValue = Of("Record", fields.toVector)
  /** The form Java calls, with the fields in an Object array. */
  def Record(fields: Array[AnyRef]): DynamicValue = Record(fields.toSeq.map(_.asInstanceOf[DynamicValue])*)
  def Variant(ix: Int, value: DynamicValue): DynamicValue = Of("Variant", (ix, value))
  def Enumeration(ix: Int): DynamicValue          = Of("Enumeration", ix)

  def unit(dv: DynamicValue): scala.Unit          = read[scala.Unit](dv, "Unit")
  def bool(dv: DynamicValue): Boolean             = read(dv, "Bool")
  def text(dv: DynamicValue): String              = read(dv, "Text")
  def int64(dv: DynamicValue): Long               = read(dv, "Int64")
  def numeric(dv: DynamicValue): String           = read(dv, "Numeric")
  def timestamp(dv: DynamicValue): Long           = read(dv, "Timestamp")
  def date(dv: DynamicValue): Int                 = read(dv, "Date")
  def party(dv: DynamicValue): String             = read(dv, "Party")
  def contractId(dv: DynamicValue): String        = read(dv, "ContractId")
  def list(dv: DynamicValue): Seq[DynamicValue]   = read(dv, "List")
  def optional(dv: DynamicValue): Option[DynamicValue] = read(dv, "Optional")
  def textMap(dv: DynamicValue): Map[String, DynamicValue] = read(dv, "TextMap")
  def genMap(dv: DynamicValue): Seq[(DynamicValue, DynamicValue)] = read(dv, "GenMap")

  /** Hands f an iterator over the fields of a record that must have exactly `size` fields. */
  def withRecordIterator[T](dv: DynamicValue, size: Int, f: Iterator[DynamicValue] => T): T = {
    val fields = read[Vector[DynamicValue]](dv, "Record")
    if (fields.size != size) throw new IllegalArgumentException(s"Expected a record of $size fields, got ${fields.size}")
    f(fields.iterator)
  }

  def variantIx(dv: DynamicValue): Int             = variant(dv)._1
  def variantValue(dv: DynamicValue): DynamicValue = variant(dv)._2

  // Extensions, so that both DynamicValue.variant(v) and v.variant work.
  extension (dv: DynamicValue) {
    /** The case index and the case's value. */
    def variant: (Int, DynamicValue) = read(dv, "Variant")
    def enumeration: Int             = read(dv, "Enumeration")
  }
}
