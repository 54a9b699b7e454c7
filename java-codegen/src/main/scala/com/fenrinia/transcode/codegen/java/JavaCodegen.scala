/*
 * Turns a schema into Java source text, keyed by output file path. generate builds one Context
 * shared by all steps and derives a class or enum for each record, variant and enumeration
 * payload. It then mutates the template classes in place, nesting their choice classes and adding
 * template metadata. Alongside those it emits one Identifiers holder class per package prefix and
 * one dictionary class that registers every entity. Each declaration is wrapped in a compilation
 * unit at a path derived from its fully qualified name, then has its imports resolved and is
 * formatted.
 */
package com.fenrinia.transcode.codegen.java

import scala.jdk.CollectionConverters.*

import os.RelPath

import com.fenrinia.transcode.codegen.{Codegen, TypeInfo, setExtension}
import com.fenrinia.transcode.schema.*
import com.github.javaparser.ast.{ArrayCreationLevel, CompilationUnit, Modifier, NodeList, PackageDeclaration}
import com.github.javaparser.ast.`type`.TypeParameter
import com.github.javaparser.ast.body.{ClassOrInterfaceDeclaration, EnumDeclaration, FieldDeclaration, MethodDeclaration, Parameter, TypeDeclaration}
import com.github.javaparser.ast.expr.*

object JavaCodegen extends Codegen:
  import Meta.meta
  import Names.{Descriptor as _, *, given}
  import TypeInfo.given

  def generate(schema: Schema): Map[RelPath, String] =
    given ctx: Context = new Context(schema)

    val dtoDefinitions = mkClassDefinitions.toMap
    // Mutates the declaration objects held in dtoDefinitions, so its additions show up in the
    // compilation units built from topLevelDTOs below.
    enhanceWithMetadata(dtoDefinitions)

    // Types whose Java name has an override get no file of their own; they still take part in the
    // Identifiers classes and the dictionary.
    val topLevelDTOs = dtoDefinitions.collect {
      case (id, defo) if !ctx.hasFqnOverride(toJavaFqn(id)) => toJavaFqn(id) -> defo
    }

    val pkgIdentifiers =
      ctx.allIds
        .groupBy(damlPackagePrefix(_))
        .map(mkPackageIdentifiers.tupled)

    // Keys are fully qualified names; with ++ an entry from a later map replaces an earlier one
    // with the same key.
    val dictionary = mkDictionary

    (topLevelDTOs ++ pkgIdentifiers ++ Map(dictionary))
      .map(mkCompilationUnit.tupled)
      .view
      .mapValues(importFqns)
      .mapValues(format)
      .toMap
  end generate

  /**
   * Only record, variant and enumeration constructors match the partial function, so only they
   * yield a class or enum.
   */
  private def mkClassDefinitions(using ctx: Context): Seq[(Identifier, ClassOrInterfaceDeclaration | EnumDeclaration)] =
    Descriptor
      .collect(ctx.schema.payloads) {
        case Descriptor.Record.Ctor(id, typeParams, fields)  => id -> mkRecord(id, typeParams, fields)
        case Descriptor.Variant.Ctor(id, typeParams, cases)  => id -> mkVariant(id, typeParams, cases)
        case Descriptor.Enumeration.Ctor(id, cases) => id -> mkEnumeration(id, cases)
      }

  /**
   * Builds a public class with one field per record field, plus a converter from DynamicValue, a
   * converter back, and a constructor descriptor for the record.
   */
  private def mkRecord(id: Identifier, params: List[TypeVarName], fields: List[(FieldName, Descriptor)])(using Context): ClassOrInterfaceDeclaration =

    val declaration = mkAdhocRecord(toClassName(id), params, fields).setModifiers(PF*)

    // Record fields are read positionally: each constructor argument calls r.next once, left to
    // right, so field order here must match the order toValue writes them.
    val fromValue = \(value, value =>
      call(
        DynamicValue,
        withRecordIterator,
        value,
        IntegerLiteralExpr(fields.size.toString),
        \(record, r => NEW(toClassName(id), fields.map((_, descriptor) => callApply(meta(descriptor).fromDVReference, call(r, next)))*))
      )
    )

    // Writes an Object array in the same field order, each element converted through that field's
    // own converter.
    val toValue = \(value, value => call(DynamicValue, "Record",
      ArrayCreationExpr(
        typeOf[java.lang.Object](),
        NodeList(ArrayCreationLevel()),
        ArrayInitializerExpr(
          NodeList(fields.map[Expression]((s, descriptor) => callApply(meta(descriptor).toDVReference, value / getterName(s, meta(descriptor).typeReference))).asJava)
        )
      )
    ))

    val typeRef = typeOf[Descriptor.Constructor]()

    // Carries the type parameter names as a String array, so generic records keep their parameter
    // order in the descriptor.
    val cons = call(
      Names.Descriptor,
      "constructor",
      toIdentifiersRef(id),
      ArrayCreationExpr(
        typeOf[java.lang.String](),
        NodeList(ArrayCreationLevel()),
        ArrayInitializerExpr(
          NodeList(params.map[Expression](StringLiteralExpr(_)).asJava)
        )
      ),
      \(
        call(
          Names.Descriptor,
          record,
          fields.map((s, descriptor) => mkPair(StringLiteralExpr(s), meta(descriptor).descriptorReference))*
        )
      )
    )

    declaration.addSchemaMethods(fromValue, toValue, typeRef, cons)

  /**
   * A variant becomes an abstract generic class, and each case becomes a nested subclass of it.
   */
  private def mkVariant(id: Identifier, params: List[TypeVarName], cases: List[(VariantConName, Descriptor)])(using Context): ClassOrInterfaceDeclaration =
    val tParams = params.map(name => TypeParameter(name))
    val definitionRef = typeOf(toClassName(id), tParams*)

    // For example, class Shape with case Circle gives member Shape_Circle; a case's position in
    // this list is its variant index.
    val memberNames = cases.map((name, _) => s"${toClassName(id)}_$name")

    val definition = ClassOrInterfaceDeclaration(NodeList(), false, toClassName(id))
      .setTypeParameters(NodeList(tParams.asJava))
      .addModifier(Modifier.Keyword.PUBLIC, Modifier.Keyword.ABSTRACT)

    memberNames
      .zip(cases)
      .map((memberName, nameType) => mkVariantCase(memberName, nameType._2, params).addExtendedType(definitionRef))
      .foreach(definition.addMember)

    // Generic cases take converters for their type parameters, so their static members are called instead of referenced
    def dvCall(method: String, member: String): Expression =
      if tParams.isEmpty then NameExpr(member) / s"$method$Variant"
      else call(NameExpr(member), s"$method$Variant", params.map(x => NameExpr(converter(x)))*)

    // Switches on the wire index; index 0 maps to the first case, and any index without a case
    // falls to unexpectedCase.
    val fromValue = \(variant, variant =>
      SWITCH(
        call(DynamicValue, variantIx, variant),
        memberNames.zipWithIndex
          .map((s, ix) =>
            IntegerLiteralExpr(ix.toString) -> callApply(dvCall(fromDynamicValue, s), call(DynamicValue, variantValue, variant))
          ),
        unexpectedCase
      )
    )

    val toValue = \(variant, variant =>
      memberNames.zipWithIndex.reverse.foldLeft(unexpectedCase: Expression) { case (acc, (m, ix)) =>
        ConditionalExpr(
          InstanceOfExpr(variant, typeOf(m, tParams*)),
          call(
            DynamicValue,
            Variant,
            IntegerLiteralExpr(ix.toString),
            callApply(dvCall(toDynamicValue, m), CastExpr(typeOf(m, tParams*), variant))
          ),
          acc
        )
      }
    )

    val typeRef = typeOf[Descriptor.Constructor]()

    val cons = call(
      Names.Descriptor,
      "constructor",
      toIdentifiersRef(id),
      ArrayCreationExpr(
        typeOf[java.lang.String](),
        NodeList(ArrayCreationLevel()),
        ArrayInitializerExpr(
          NodeList(params.map[Expression](StringLiteralExpr(_)).asJava)
        )
      ),
      \(
        call(
          Names.Descriptor,
          variant,
          cases.zip(memberNames).map { case ((name, _), memberName) =>
            // Refers to the case's renamed static descriptor, which the walk in mkVariantCase
            // suffixes with Variant.
            mkPair(StringLiteralExpr(name), NameExpr(memberName) / s"$descriptor$Variant")
          }*
        )
      )
    )

    definition.addSchemaMethods(fromValue, toValue, typeRef, cons)
    definition

  /**
   * Builds one nested case class; its static members are renamed so the enclosing variant's dvCall
   * names resolve to them.
   */
  private def mkVariantCase(memberName: String, tpe: Descriptor, params: List[TypeVarName])(using Context): ClassOrInterfaceDeclaration =

    val tpeRef = typeOf(memberName, params.map(TypeParameter(_))*)

    val memberDefinition = tpe match
      // An embedded record keeps the class name derived from its own id, and its fields become the
      // case's fields directly.
      case Descriptor.Record.Embedded(id, fields) =>
        mkRecord(id, params, fields)
      // A unit case has no fields: decoding ignores the value and builds an empty instance, and
      // encoding always writes a unit value.
      case Descriptor.Unit =>
        val declaration = mkAdhocRecord(memberName, params, Seq.empty)

        val fromValue = \(value, value => NEW(tpeRef))

        val toValue = \(value, value => call(DynamicValue, "Unit"))

        declaration.addSchemaMethods(fromValue, toValue, typeOf[Descriptor](), meta(tpe).descriptorReference)

      // Any other payload is wrapped in a single field named value, converted with that payload
      // type's own converters.
      case other =>
        val declaration = mkAdhocRecord(memberName, params, Seq(FieldName(value) -> other))

        val fromValue = \(value, value => NEW(tpeRef, callApply(meta(other).fromDVReference, value)))

        val toValue = \(value, value => callApply(meta(other).toDVReference, value / getterName(Names.value, meta(other).typeReference)))

        declaration.addSchemaMethods(fromValue, toValue, typeOf[Descriptor](), meta(other).descriptorReference)

    // Static members of a case are hidden and suffixed, so they don't clash with those of the enclosing variant
    memberDefinition.walk(node =>
      node match
        case md: MethodDeclaration if md.isStatic      => md.setPublic(false).setPrivate(true).setName(md.getNameAsString + Variant)
        case fd: FieldDeclaration if fd.isStatic       => fd.setPublic(false).setPrivate(true).getVariable(0).setName(fd.getVariable(0).getNameAsString + Variant)
        case _ => ()
    )

    // Makes the case a static nested class, so it can be created without an instance of the
    // enclosing variant.
    memberDefinition.addModifier(PSF*)

  /**
   * Enum constants are declared in case order, so each constant's ordinal equals its index in the
   * schema.
   */
  private def mkEnumeration(id: Identifier, cases: List[EnumConName])(using Context): EnumDeclaration =

    val definition = EnumDeclaration(NodeList(Modifier.publicModifier()), toClassName(id))

    cases.foreach(definition.addEnumConstant(_))

    // The index is accepted only when it is below values().length; e.g. with three constants,
    // index 3 yields unexpectedCase.
    val fromValue = \(value, value =>
      ConditionalExpr(
        BinaryExpr(
          call(DynamicValue, enumeration, value),
          call(TypeExpr(typeOf(toClassName(id))), values) / length,
          BinaryExpr.Operator.LESS
        ),
        ArrayAccessExpr(
          call(TypeExpr(typeOf(toClassName(id))), values),
          call(DynamicValue, enumeration, value)
        ),
        unexpectedCase
      )
    )

    // Encodes by ordinal, which round-trips with the values() lookup in fromValue because
    // constants keep schema order.
    val toValue = \(value, value =>
      call(
        DynamicValue,
        "Enumeration",
        call(value, ordinal)
      )
    )

    val typeRef = typeOf[Descriptor.Constructor]()

    // Unlike records and variants, this descriptor carries no type parameter array.
    val cons = call(
      Names.Descriptor,
      "constructor",
      toIdentifiersRef(id),
      \(
        call(
          Names.Descriptor,
          enumeration,
          cases.map(StringLiteralExpr(_))*
        )
      )
    )

    definition.addSchemaMethods(fromValue, toValue, typeRef, cons)

    definition

  /** Record class for alternative types
    * whose field should be collapsed into being fields of a class instead of a separate class for a field.
    * For example:
    * {{{
    * data RecordOwner = RecordOwner { owner : Party }
    * data DataVariant a = Plain a | Record RecordOwner
    * }}}
    * `Record` should be implemented by a class `RecordOwner` and have the field `owner` instead of new class for the field.
    *  @see [[mkVariantCase]]
    */
  private def mkAdhocRecord(name: String, params: Seq[TypeVarName], fields: Seq[(FieldName, Descriptor)])(using Context): ClassOrInterfaceDeclaration =
    // Leaves class modifiers to the caller; mkRecord and mkVariantCase each set their own.
    val typeParams = NodeList(params.map(p => TypeParameter(p)).asJava)

    val definition = ClassOrInterfaceDeclaration(NodeList(), false, name).setTypeParameters(typeParams)
    val ctor = definition.addConstructor(Modifier.Keyword.PUBLIC)
    val ctorBody = ctor.getBody

    // Field names come from getterName, which also depends on the field type, while constructor
    // parameters use setterName; the assignment copies each parameter into its field.
    fields foreach { case (s, descriptor) =>
      definition.addField(meta(descriptor).typeReference, getterName(s, meta(descriptor).typeReference), PF*)
      ctor.addParameter(Parameter(meta(descriptor).typeReference, setterName(s)))
      ctorBody.addStatement(AssignExpr(NameExpr(getterName(s, meta(descriptor).typeReference)), NameExpr(setterName(s)), AssignExpr.Operator.ASSIGN))
    }

    definition

  /**
   * For each entity, the template class must already be in codeUnits and be a class rather than an
   * enum; the map lookup throws when it is missing.
   */
  private def enhanceWithMetadata(codeUnits: Map[Identifier, TypeDeclaration[_]])(using ctx: Context): Unit =
    ctx.schema.entities.foreach(entity =>
      val entityDefinition = codeUnits(entity.templateId)

      val declaration = entityDefinition.asClassOrInterfaceDeclaration
      declaration.addImplementedType(
        typeOf[com.fenrinia.transcode.java.Template]()
      )

      addFieldAndMethodWithInitializer(entityDefinition, templateId, typeOf[Identifier](), toIdentifiersRef(entity.templateId))

      entity.choices.foreach(choice =>
        val choiceDefinition = (choice.argument, choice.name) match
          case (Descriptor.Constructor(id), ChoiceName.Archive) => mkRecord(id, List.empty, List.empty)
          case _ => codeUnits(entity.templateId.withEntityName(choice.name)).clone

        addFieldAndMethodWithInitializer(choiceDefinition, templateId, typeOf[Identifier](), toIdentifiersRef(entity.templateId))
        addFieldAndMethodWithInitializer(choiceDefinition, choiceName, typeOf[java.lang.String](), StringLiteralExpr(choice.name))

        entityDefinition.addMember(
          choiceDefinition
            .asClassOrInterfaceDeclaration
            .addModifier(Modifier.Keyword.STATIC)
            .addImplementedType(
              typeOf[com.fenrinia.transcode.java.Choice[?, ?]](meta(entity.payload).typeReference, meta(choice.result).typeReference)
            )
        )

      )
    )
  end enhanceWithMetadata

  /**
   * Emits a holder class named Identifiers whose static fields build one Identifier per id from
   * its five name parts.
   */
  private def mkPackageIdentifiers(packagePrefix: String, ids: Iterable[Identifier]): (String, ClassOrInterfaceDeclaration) =
    val definition = ClassOrInterfaceDeclaration(NodeList(), false, Names.Identifiers)
      .addModifier(PF*)
    // Sorting fixes the field order, so repeated runs produce the same source.
    ids.toSeq.sorted.foreach(id =>
      definition.addFieldWithInitializer(
        typeOf[Identifier](),
        toIdentifiersFieldName(id),
        NEW(
          typeOf[Identifier](),
          StringLiteralExpr(id.packageId),
          StringLiteralExpr(id.packageName),
          StringLiteralExpr(id.packageVersion),
          StringLiteralExpr(id.moduleName),
          StringLiteralExpr(id.entityName)
        ),
        PSF*
      )
    )
    s"$packagePrefix.$Identifiers" -> definition

  /**
   * Emits the Daml class with one static field holding a dictionary of every entity, built by a
   * chained builder expression.
   */
  private def mkDictionary(using ctx: Context): (String, ClassOrInterfaceDeclaration) =
    def mkGenerated(t: Descriptor): MethodCallExpr =
      call(
        TypeExpr(typeOf[com.fenrinia.transcode.java.Generated[?]]()),
        from,
        meta(t).fromDVReference,
        meta(t).toDVReference,
        meta(t).descriptorReference
      )

    val definition = ClassOrInterfaceDeclaration(NodeList(), false, Names.Daml).addModifier(PF*)

    // Each step wraps the previous expression as the receiver of a new call, so the final
    // expression reads new Builder().addTemplate(…)….build().
    var builder: Expression = NEW(typeOf[Dictionary.Builder[?]]())

    // Entities are sorted by template id and choices by name, keeping the generated chain stable
    // between runs.
    ctx.schema.entities
      .sortBy(_.templateId)
      .foreach(entity =>
        builder = call(
          builder,
          addTemplate,
          toIdentifiersRef(entity.templateId),
          mkGenerated(entity.payload)
        )

        if entity.isInterface then builder = call(builder, asInterface)

        entity.key.foreach(k => builder = call(builder, withKey, mkGenerated(k)))

        if entity.implements.nonEmpty then
          builder = call(
            builder,
            implementing,
            entity.implements.map(toIdentifiersRef)*
          )

        entity.choices
          .sortBy(_.name)
          .foreach(choice =>
            builder = call(
              builder,
              withChoice,
              StringLiteralExpr(choice.name),
              BooleanLiteralExpr(choice.consuming),
              mkGenerated(choice.argument),
              mkGenerated(choice.result)
            )
          )
      )

    // The whole chain ends in build() and becomes this field's initializer.
    definition.addFieldWithInitializer(
      typeOf[Dictionary[com.fenrinia.transcode.java.Generated[java.lang.Object]]](),
      ENTITIES,
      call(builder, build),
      PSF*
    )

    s"$daml.$Daml" -> definition
  end mkDictionary

  /**
   * For "a.b.C" the path is a/b/C.java and the package is a.b; the unit starts with no imports,
   * and the final null means no module declaration.
   */
  private def mkCompilationUnit(fqn: String, decl: TypeDeclaration[_]): (os.RelPath, CompilationUnit) =
    fqn.split('.').foldLeft(os.rel)(_ / _).setExtension("java") -> CompilationUnit(
      PackageDeclaration(
        foldName[Name](fqn.split('.').dropRight(1).mkString("."), Name(_), Name(_, _))
      ),
      NodeList(),
      NodeList[TypeDeclaration[_]](decl),
      null
    )
