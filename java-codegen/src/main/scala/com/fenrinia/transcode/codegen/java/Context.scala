/*
 * Shared codegen context for a schema, naming identifiers with toJavaFqn.
 */
package com.fenrinia.transcode.codegen.java

import com.fenrinia.transcode.schema.Schema

class Context(schema: Schema) extends com.fenrinia.transcode.codegen.Context(schema, _.toJavaFqn)
