package com.fenrinia.transcode.codegen

import com.fenrinia.transcode.schema.{Identifier, Schema, SchemaVisitor}

/** Writes source files for a schema, keyed by their path relative to the output folder. */
trait Codegen {
  def generate(schema: Schema): Map[os.RelPath, String]
}

/** A visitor whose result, applied to the context it creates, gives the files to write. */
trait CodegenVisitor extends SchemaVisitor {
  type Context
  type Result = Context => Map[os.RelPath, String]
  def createContext(): Context
}

extension (path: os.RelPath) {
  /** "a/b/C" with "java" gives "a/b/C.java". */
  def setExtension(ext: String): os.RelPath = path / os.up / s"${path.last}.$ext"
}

/** The name of the package an identifier belongs to, as generated code names it. */
def canonicalPackageName(id: Identifier): String = id.packageName
