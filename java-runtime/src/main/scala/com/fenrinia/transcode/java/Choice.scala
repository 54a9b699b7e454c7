package com.fenrinia.transcode.java

import com.fenrinia.transcode.schema.{ChoiceName, Identifier}

/** Implemented by generated choice classes; T is the template type and R the choice's result type. */
trait Choice[T <: Template, R] {
  def getTemplateId: Identifier
  def getChoiceName: ChoiceName
}
