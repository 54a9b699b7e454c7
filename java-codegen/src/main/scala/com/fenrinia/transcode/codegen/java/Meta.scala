/*
 * Maps each schema Descriptor to the Java syntax-tree pieces a code generator needs to refer to
 * that type: the Java type itself, references to its converters from and to dynamic values, and an
 * expression that rebuilds its descriptor. The meta extension builds a Meta on demand and recurses
 * into nested descriptors each time a member is read, so nested schema types yield nested Java
 * expressions. Built-in and container types point at JavaConverters members, generated types point
 * at static members of their own class, and type variables point at converter parameters named
 * after the variable.
 */
package com.fenrinia.transcode.codegen.java

import com.fenrinia.transcode.schema.Descriptor.Constructor.Applied
import com.fenrinia.transcode.schema.Descriptor
import com.github.javaparser.ast.`type`.Type
import com.github.javaparser.ast.expr.{ Expression, IntegerLiteralExpr, NameExpr, StringLiteralExpr, TypeExpr }

/**
 * Four views of one descriptor, all as JavaParser nodes, so callers can splice them straight into
 * generated source.
 */
trait Meta:
  def typeReference: Type
  def fromDVReference: Expression
  def toDVReference: Expression
  def descriptorReference: Expression

object Meta:
  extension (d: Descriptor)(using Context)
    /**
     * The Context is carried implicitly into every recursive meta call on nested descriptors.
     */
    def meta: Meta = d match
      // A type variable becomes a Java type parameter, and both converter directions resolve to
      // the same name, the converter variable for that parameter.
      case Descriptor.Variable(name) =>
        new Meta:
          override def typeReference: Type             = new com.github.javaparser.ast.`type`.TypeParameter(name)
          override def fromDVReference: Expression     = NameExpr(Names.converter(name))
          override def toDVReference: Expression       = NameExpr(Names.converter(name))
          override def descriptorReference: Expression = Names.Descriptor.call(d.descriptorName.uncapitalize, StringLiteralExpr(name))

      // Containers pass their element descriptors as arguments, so List of Text gives
      // java.util.List<String> and a converter call that takes Text's converter.
      case Descriptor.List(value)     => d.primitive[java.util.List[?]](value)()
      case Descriptor.Optional(value) => d.primitive[java.util.Optional[?]](value)()
      case Descriptor.TextMap(value)  => d.primitive[java.util.Map[java.lang.String, ?]](value)()
      case Descriptor.GenMap(key, value) => d.primitive[java.util.Map[?, ?]](key, value)()

      case Descriptor.Unit           => d.primitive[com.fenrinia.transcode.java.Unit]()()
      case Descriptor.Bool           => d.primitive[java.lang.Boolean]()()
      case Descriptor.Text           => d.primitive[java.lang.String]()()
      case Descriptor.Int64          => d.primitive[java.lang.Long]()()
      // The scale is the only extra argument, so Numeric(10) yields a BigDecimal type and a
      // converter call with the literal 10, never a bare member reference.
      case Descriptor.Numeric(scale) => d.primitive[java.math.BigDecimal]()(IntegerLiteralExpr(scale.toString))
      case Descriptor.Timestamp      => d.primitive[java.time.Instant]()()
      case Descriptor.Date           => d.primitive[java.time.LocalDate]()()
      case Descriptor.Party          => d.primitive[com.fenrinia.transcode.java.Party]()()

      case Descriptor.ContractId(value) => d.primitive[com.fenrinia.transcode.java.ContractId[?]](value)()

      // A generated type with no type variables exposes its converters and descriptor as static
      // members that are referenced directly, not called.
      case Applied(id, varMap, _) if varMap.isEmpty =>
        new Meta:
          override def typeReference: Type = Names.typeOf(id.toEffectiveJavaFqn)

          override def fromDVReference: Expression     = TypeExpr(typeReference) / Names.fromDynamicValue
          override def toDVReference: Expression       = TypeExpr(typeReference) / Names.toDynamicValue
          override def descriptorReference: Expression = TypeExpr(typeReference) / Names.descriptor

      // With type variables, each converter becomes a static call whose arguments are the
      // variables' converters in varMap order, so that order must match the generated method's
      // parameters.
      case Applied(id, varMap, _) =>
        val fqn = id.toEffectiveJavaFqn
        def typeRef = TypeExpr(Names.typeOf(fqn))
        new Meta:
          override def typeReference: Type =
            Names
              .typeOf(fqn)
              .setTypeArguments(varMap.map((_, desc) => desc.meta.typeReference)*)

          override def fromDVReference: Expression     = typeRef.call(Names.fromDynamicValue, varMap.map((_, desc) => desc.meta.fromDVReference)*)
          override def toDVReference: Expression       = typeRef.call(Names.toDynamicValue, varMap.map((_, desc) => desc.meta.toDVReference)*)
          // The descriptor is rebuilt by a Descriptor factory call whose first argument is the
          // class's own descriptor, followed by each variable's descriptor.
          override def descriptorReference: Expression = Names.Descriptor.call(d.descriptorName.uncapitalize, (List(typeRef / Names.descriptor) ++ varMap.map((_, desc) => desc.meta.descriptorReference))*)

  extension (d: Descriptor)(using Context)
    // Java type of T, with its wildcards filled by the argument descriptors' types
    inline private def primitive[T](args: Descriptor*)(other: Expression*): Meta =
      // Each argument's meta is computed here for its type, and again lazily inside the converter
      // and descriptor members.
      d.mkPrimitiveMeta(Names.typeOf[T](args.map(_.meta.typeReference)*), args, other)

    private def mkPrimitiveMeta(tpe: Type, args: Seq[Descriptor], other: Seq[Expression]): Meta =
      // With neither descriptor arguments nor extra expressions, converters are plain member
      // references; otherwise they are calls with the argument converters first and the extra
      // expressions last.
      val noArgs = (args ++ other).isEmpty
      new Meta:
        override def typeReference: Type = tpe
        override def fromDVReference: Expression =
          val jcvt = Names.refOf[com.fenrinia.transcode.java.JavaConverters]
          if noArgs then jcvt / (Names.from + d.descriptorName)
          else jcvt.call(Names.from + d.descriptorName, (args.map(_.meta.fromDVReference) ++ other)*)
        override def toDVReference: Expression =
          val jcvt = Names.refOf[com.fenrinia.transcode.java.JavaConverters]
          if noArgs then jcvt / (Names.to + d.descriptorName)
          else jcvt.call(Names.to + d.descriptorName, (args.map(_.meta.toDVReference) ++ other)*)

        override def descriptorReference: Expression =
          Names.Descriptor.call(d.descriptorName.uncapitalize, (args.map(_.meta.descriptorReference) ++ other)*)
