package com.fenrinia.transcode.java

import com.fenrinia.transcode.schema.{Descriptor, FieldName}

class Utils

object Utils {
  /** A field or case of a record or variant descriptor, as Descriptor.record and Descriptor.variant take it. */
  def pair(name: FieldName, descriptor: Descriptor): (FieldName, Descriptor) = (name, descriptor)
}
