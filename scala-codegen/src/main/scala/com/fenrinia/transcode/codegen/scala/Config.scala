/*
 * Holds the scalameta dialect chosen for the Scala code generator.
 */
package com.fenrinia.transcode.codegen.scala

import scala.meta.Dialect

case class Config(dialect: Dialect)
