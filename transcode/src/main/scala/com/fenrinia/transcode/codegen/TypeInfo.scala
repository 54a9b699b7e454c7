package com.fenrinia.transcode.codegen

import scala.quoted.*

/** A type as generated code names it: a Java-usable dotted name, an application, or a wildcard. */
enum TypeInfo {
  case FQN(name: String)
  case Application(tpe: TypeInfo, args: List[TypeInfo])
  case Wild
}

object TypeInfo {
  /** The TypeInfo of T, read at compile time. */
  inline def of[T]: TypeInfo = ${ ofImpl[T] }

  private def ofImpl[T: Type](using Quotes): Expr[TypeInfo] = {
    import quotes.reflect.*

    // A class nested in an object is Outer.Inner to Java, so the object's "$" is dropped.
    def javaName(sym: Symbol): String =
      if (sym.owner.isPackageDef) sym.fullName.stripSuffix("$")
      else s"${javaName(sym.owner)}.${sym.name.stripSuffix("$")}"

    def go(tpe: TypeRepr): Expr[TypeInfo] = tpe.dealias match {
      case AppliedType(tycon, args) => '{ Application(${ go(tycon) }, ${ Expr.ofList(args.map(go)) }) }
      case _: TypeBounds            => '{ Wild }
      case other                    => '{ FQN(${ Expr(javaName(other.typeSymbol)) }) }
    }

    go(TypeRepr.of[T])
  }
}
