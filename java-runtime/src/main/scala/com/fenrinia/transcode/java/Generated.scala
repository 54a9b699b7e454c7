package com.fenrinia.transcode.java

import com.fenrinia.transcode.Codec
import com.fenrinia.transcode.schema.*

import java.util.function.Function

trait Generated[T] extends Codec[T], HasDescriptor

object Generated {
  /** Wraps the static converters and descriptor of a generated type as a Generated codec. */
  def from[T](from: Function[DynamicValue, T], to: Function[T, DynamicValue], descriptor: Descriptor): Generated[T] =
    new Generated[T] {
      override def fromDynamicValue(dv: DynamicValue): T = from(dv)
      override def toDynamicValue(v: T): DynamicValue    = to(v)
      override def getDescriptor: Descriptor             = descriptor
    }
}
