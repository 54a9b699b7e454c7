// Stand-in for the contract language's own library (not served here): only what this project calls.
package com.fenrinia.daml.lf.language

import com.fenrinia.daml.lf.data.Ref.PackageId

/** The package model: what a package declares, with the types its declarations use. */
object Ast {
  enum Type {
    /** Unit Bool Text Int64 Timestamp Date Party, or ContractId List Optional TextMap GenMap with their arguments. */
    case Builtin(name: String, args: List[Type])
    case Numeric(scale: Int)
    case Var(name: String)
    /** A data type named by its package, module and name, applied to arguments. */
    case Con(packageId: PackageId, module: String, name: String, args: List[Type])
  }

  enum DataCons {
    case Record(fields: List[(String, Type)])
    /** A case with named fields has the type Con of a record named "Variant.Case". */
    case Variant(cases: List[(String, Type)])
    case Enum(cases: List[String])
  }

  final case class DataType(params: List[String], cons: DataCons)
  final case class Choice(name: String, consuming: Boolean, argument: Type, result: Type)
  /** A template's payload is the record of its own name, as is an interface's. */
  final case class Template(key: Option[Type], choices: List[Choice], implements: List[Type.Con])
  final case class Interface(choices: List[Choice])
  final case class Module(
      dataTypes: List[(String, DataType)],
      templates: List[(String, Template)],
      interfaces: List[(String, Interface)]
  )
  final case class Package(name: String, version: String, modules: List[(String, Module)])

  /** What other packages see of a package: here the whole package. */
  type PackageSignature = Package
}
