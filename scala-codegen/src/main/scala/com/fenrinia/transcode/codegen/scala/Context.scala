/*
 * Shared codegen context for a schema, naming identifiers with toScalaFqn.
 */
package com.fenrinia.transcode.codegen.scala

import com.fenrinia.transcode.schema.Schema

class Context(schema: Schema) extends com.fenrinia.transcode.codegen.Context(schema, _.toScalaFqn)
