/*
 * Generated.apply builds a Codec that also exposes a Descriptor from two conversion functions and
 * a descriptor, each override delegating straight to its argument.
 */
package com.fenrinia.transcode.scala

import com.fenrinia.transcode.Codec
import com.fenrinia.transcode.schema.*

trait Generated[T] extends Codec[T], HasDescriptor

object Generated {
  def apply[T](
      from: DynamicValue => T,
      to: T => DynamicValue,
      descriptor: Descriptor,
  ): Generated[T] = new Generated[T] {
    override def fromDynamicValue(dv: DynamicValue): T = from(dv)
    override def toDynamicValue(v: T): DynamicValue    = to(v)
    override def getDescriptor: Descriptor             = descriptor
  }
}
