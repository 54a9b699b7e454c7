/*
 * Builds JavaParser syntax nodes for generated Java code. It covers type nodes and qualified-name
 * expressions derived from Scala types through TypeInfo, calls to runtime helpers, accessor names,
 * and string constants. Every dotted name goes through foldName, so outer qualifiers become the
 * innermost scope of the resulting node.
 */
package com.fenrinia.transcode.codegen.java

import com.fenrinia.transcode.codegen.TypeInfo
import com.github.javaparser.ast.NodeList
import com.github.javaparser.ast.`type`.*
import com.github.javaparser.ast.expr.*

import scala.jdk.CollectionConverters.*

object Names {

  def converter(name: String): String = s"convert_$name"

  /**
   * Builds the call expression Utils.pair(a, b). Utils and pair are vals further down, but this is
   * a def, so they are initialised before it runs.
   */
  def mkPair(a: Expression, b: Expression): MethodCallExpr = call(Utils, pair, a, b)

  /** Java type for `T`; wildcard positions are filled with `typeArgs` in order, unfilled ones erase the type arguments. */
  inline def typeOf[T](typeArgs: Type*): ClassOrInterfaceType = {
    // Each wildcard takes the next argument in order, and leftover arguments are ignored. For
    // example, typeOf[Function[?, ?]](A, B) gives Function<A, B>. With no arguments, both slots
    // become UnknownType.
    val paramQ = collection.mutable.Queue.from(typeArgs)
    def go(info: TypeInfo): Type = info match {
      case TypeInfo.Wild                => if (paramQ.isEmpty) UnknownType() else paramQ.dequeue()
      case TypeInfo.FQN(n)              => foldName[ClassOrInterfaceType](n, new ClassOrInterfaceType(null, _), new ClassOrInterfaceType(_, _))
      case TypeInfo.Application(t, arg) =>
        val base = go(t)
        val appliedParams = arg.map(go)
        // When all arguments are unknown, the raw base type is returned, so Function[?, ?] with no
        // arguments becomes plain Function. Mixed results keep their UnknownType entries.
        if (appliedParams.forall(_.isUnknownType)) base
        else base.asClassOrInterfaceType.setTypeArguments(appliedParams*)
    }
    go(TypeInfo.of[T]).asClassOrInterfaceType
  }

  def typeOf(name: String, typeArgs: Type*): ClassOrInterfaceType = {
    val res = foldName[ClassOrInterfaceType](name, new ClassOrInterfaceType(null, _), new ClassOrInterfaceType(_, _))
    // Type arguments are set only when some are given, so a call with none yields a raw type.
    if (typeArgs.nonEmpty) res.setTypeArguments(NodeList(typeArgs.asJava))
    res
  }

  /** Qualified name expression referring to `T`. */
  inline def refOf[T]: Expression = {
    def go(info: TypeInfo): String = info match {
      // Type arguments are dropped, since only the class name is referenced. A bare wildcard
      // becomes the name "?".
      case TypeInfo.Application(t, _) => go(t)
      case TypeInfo.FQN(n)            => n
      case TypeInfo.Wild              => "?"
    }
    foldName[Expression](go(TypeInfo.of[T]), NameExpr(_), FieldAccessExpr(_, _))
  }

  def function(from: Type, to: Type): Type = typeOf[java.util.function.Function[?, ?]](from, to)

  val Utils: Expression = refOf[com.fenrinia.transcode.java.Utils]

  /**
   * The "is" prefix applies only when tpe is a class type whose scoped name is java.lang.Boolean.
   * For example, "active" gives "isActive". The default UnknownType always gives the "get" form.
   */
  def getterName(name: String, tpe: Type = UnknownType()): String =
    if (
      tpe.toClassOrInterfaceType
        .filter(_.getNameWithScope == classOf[java.lang.Boolean].getCanonicalName)
        .isPresent
    ) "is" + com.github.javaparser.utils.Utils.capitalize(name)
    else "get" + com.github.javaparser.utils.Utils.capitalize(name)
  def setterName(name: String): String = "set" + com.github.javaparser.utils.Utils.capitalize(name)

  def unexpectedCase: Expression =
    call(
      refOf[com.fenrinia.transcode.java.JavaConverters],
      "err",
      new StringLiteralExpr("Unexpected case"),
    )

  val DynamicValue: Expression = refOf[com.fenrinia.transcode.schema.DynamicValue]
  val Descriptor: Expression = refOf[com.fenrinia.transcode.schema.Descriptor]

  inline def newDescriptor[T <: com.fenrinia.transcode.schema.Descriptor](args: Expression*): Expression =
    // Builds an unscoped new T(args) with T's raw type.
    ObjectCreationExpr(null, typeOf[T](), NodeList(args*))

  inline def newDV[T <: com.fenrinia.transcode.schema.DynamicValue](args: Expression*): Expression =
    ObjectCreationExpr(null, typeOf[T](), NodeList(args*))

  inline def getDV[T <: com.fenrinia.transcode.schema.DynamicValue](args: Expression*): Expression =
    // Builds a static T.get(args) call.
    call(refOf[T], "get", args*)

  def foldName[A](name: String, zero: String => A, f: (A, String) => A): A = {
    // Splitting always yields at least one element, so the match cannot fail. For example, "a.b.c"
    // folds to f(f(zero("a"), "b"), "c").
    val head :: tail = name.split('.').toList: @unchecked
    tail.foldLeft(zero(head))(f)
  }

  // the value equals the name of the val it is assigned to
  inline private def derive(using name: sourcecode.Name): String = name.value

  /**
   * Each val's string equals its own identifier, so apply holds "apply".
   */
  val Daml = derive
  val ENTITIES = derive
  val Identifiers = derive
  val Variant = derive
  val addTemplate = derive
  val apply = derive
  val asInterface = derive
  val build = derive
  val choiceName = derive
  val daml = derive
  val descriptor = derive
  val enumeration = derive
  val from = derive
  val fromDynamicValue = derive
  val implementing = derive
  val length = derive
  val next = derive
  val ordinal = derive
  val pair = derive
  val record = derive
  val templateId = derive
  val to = derive
  val toDynamicValue = derive
  val value = derive
  val values = derive
  val variant = derive
  val variantIx = derive
  val variantValue = derive
  val withChoice = derive
  val withKey = derive
  val withRecordIterator = derive

}
