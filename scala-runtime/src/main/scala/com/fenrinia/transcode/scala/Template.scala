/*
 * Abstract base giving each template its schema Identifier as TemplateId.
 */
package com.fenrinia.transcode.scala

import com.fenrinia.transcode.schema.*

abstract class Template(val TemplateId: Identifier)
