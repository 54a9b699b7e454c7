/*
 * Supplies the scalameta names, references and types that generated Scala code uses. Member names
 * come from each val's own identifier, record fields become getter names, and type variables get a
 * pair of converter names. Dotted strings become selection chains through foldName, which refOf
 * and typeOf build on.
 */
package com.fenrinia.transcode.codegen.scala

import scala.meta.{Lit, Term, Type}
import com.fenrinia.transcode.schema.{FieldName, TypeVarName}

object Names:

  val value = Term.Name(fieldName(FieldName("value")))
  val toDynamicValue = derive
  val fromDynamicValue = derive
  val getDescriptor = derive
  val withRecordIterator = derive
  val record = derive
  val next = derive

  /**
   * For type variable A this yields DV->A, and toConv gives A->DV.
   */
  def fromConv(name: TypeVarName) = Term.Name("DV->" + name)
  def toConv(name: TypeVarName) = Term.Name(name + "->DV")

  /**
   * Prefixes get to the capitalised field, so value becomes getValue.
   */
  def fieldName(name: FieldName): String = "get" + name.capitalize

  val DynamicValue = refOf("com.fenrinia.transcode.schema.DynamicValue")
  val ScalaConverters = refOf("com.fenrinia.transcode.scala.ScalaConverters")
  val Descriptor = refOf("com.fenrinia.transcode.schema.Descriptor")

  def typeOf(name: String, typeArgs: Type*): Type =
    // The last segment is the type name and the rest a term path, so a.b.C with T gives a.b.C[T].
    val (head :: tail) = name.split('.').toList.reverse: @unchecked
    val base = Type.Select(refOf(tail.reverse.mkString(".")), Type.Name(head))
    if typeArgs.nonEmpty then Type.Apply(base, Type.ArgClause(typeArgs.toList))
    else base

  def refOf(name: String) = foldName[Term.Ref](name, Term.Name.apply, (acc, s) => acc./(Term.Name(s)))

  def foldName[A](name: String, zero: String => A, f: (A, String) => A): A =
    // split always returns at least one element, so this pattern matches.
    val (head :: tail) = name.split('.').toList: @unchecked
    tail.foldLeft(zero(head))(f)

  def unexpectedCase = ScalaConverters./(Term.Name("err")).apply(Lit.String("Unexpected case"))

  // Term name taken from the name of the enclosing definition
  inline private def derive(using name: sourcecode.Name): Term.Name = Term.Name(name.value)
