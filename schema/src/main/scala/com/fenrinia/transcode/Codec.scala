package com.fenrinia.transcode

import com.fenrinia.transcode.schema.DynamicValue

/** Converts values of T to and from their dynamic form. */
trait Codec[T] {
  def fromDynamicValue(dv: DynamicValue): T
  def toDynamicValue(v: T): DynamicValue
}
