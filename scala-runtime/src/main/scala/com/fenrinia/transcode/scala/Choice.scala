/*
 * Abstract base tying template type T and result R to a template identifier and choice name.
 */
package com.fenrinia.transcode.scala

import com.fenrinia.transcode.schema.{Template as _, *}

abstract class Choice[T <: Template, R](val TemplateId: Identifier, val ChoiceName: ChoiceName)
