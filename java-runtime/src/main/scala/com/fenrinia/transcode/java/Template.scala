package com.fenrinia.transcode.java

import com.fenrinia.transcode.schema.Identifier

/** Implemented by generated template and interface classes. */
trait Template {
  def getTemplateId: Identifier
}
