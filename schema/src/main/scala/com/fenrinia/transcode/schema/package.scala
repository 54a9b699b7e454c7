package com.fenrinia.transcode.schema

// Names are plain Strings, so Java sees String and generated code may call e.g. FieldName("x").
type PackageId      = String
type PackageName    = String
type PackageVersion = String
type ModuleName     = String
type EntityName     = String
type FieldName      = String
type TypeVarName    = String
type VariantConName = String
type EnumConName    = String
type ChoiceName     = String

object PackageId      { def apply(name: String): PackageId = name }
object PackageName    { def apply(name: String): PackageName = name }
object PackageVersion { def apply(name: String): PackageVersion = name }
object ModuleName     { def apply(name: String): ModuleName = name }
object EntityName     { def apply(name: String): EntityName = name }
object FieldName      { def apply(name: String): FieldName = name }
object ChoiceName {
  def apply(name: String): ChoiceName = name
  val Archive: ChoiceName = "Archive"
}

type Schema = Dictionary[Descriptor]

/** Gives the descriptor of the values it converts. */
trait HasDescriptor {
  def getDescriptor: Descriptor
}

/** Tells which templates and interfaces a schema takes in. */
trait IdentifierFilter {
  def accept(id: Identifier): Boolean
}

object IdentifierFilter {
  val AcceptAll: IdentifierFilter = _ => true
}

/** Receives the schema read from the packages and turns it into its result. */
trait SchemaVisitor {
  type Result
  def visit(schema: Schema): Result
}

/** The visitor whose result is the schema itself. */
object DescriptorVisitor extends SchemaVisitor {
  type Result = Schema
  def visit(schema: Schema): Schema = schema
}
