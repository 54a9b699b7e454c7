/*
 * Turns a schema dictionary of descriptors into Scala source files and returns a map from relative
 * path to rendered text. Each record, variant or enumeration becomes a package holding a type and
 * a companion. The companion's fromDynamicValue, toDynamicValue and getDescriptor convert values
 * to and from DynamicValue by field or case position. Template entities reuse their payload
 * record's definition, extend it with Template and Generated, and add a Choice class and companion
 * for each choice. One package object per package prefix holds the Identifier values that the
 * generated code reaches through toIdentifiersRef, and a daml/Daml object lists the entities in a
 * Dictionary. A single implicit Context built from the schema is shared by every generator, and
 * typeRef fills TypeInfo wildcards from a queue of type arguments.
 */
package com.fenrinia.transcode.codegen.scala

import com.fenrinia.transcode.codegen.setExtension
import com.fenrinia.transcode.codegen.{Codegen, TypeInfo}
import com.fenrinia.transcode.codegen.scala.Meta.meta
import os.RelPath
import scala.meta._
import com.fenrinia.transcode.schema.{ChoiceName, Descriptor, Dictionary, FieldName, Identifier, Template}
import com.fenrinia.transcode.schema.Descriptor.{Constructor, Enumeration, Record, Variant}

import scala.collection.mutable

/**
 * The config carries the scala.meta dialect and is passed to render for every emitted file.
 */
class ScalaCodegen(config: Config) extends Codegen {

  /**
   * Files are keyed by relative path, and each holds exactly one rendered Source wrapping a single
   * package statement.
   */
  def generate(schema: Dictionary[Descriptor]): Map[RelPath, String] = {
    // Every private generator below takes this Context implicitly, so all of them see the same
    // schema.
    implicit lazy val ctx: Context = new Context(schema)

    val definitions: Map[Identifier, Pkg] =
      // Only descriptors matched by generateDefinition produce an entry. If the same id appears
      // twice, toMap keeps the last pair.
      Descriptor.collect(schema.payloads)(generateDefinition).toMap

    val entityDefinitions: Seq[(Identifier, Pkg)] =
      // Each entity is rebuilt from its payload's entry in definitions, so this step must run
      // after definitions is complete.
      schema.entities.map(mkTemplateDefinition(definitions))

    // Each distinct damlPackagePrefix yields one package object listing that prefix's identifiers.
    val identifiers = ctx.allIds.groupBy(damlPackagePrefix).map { case (prefix, ids) => mkIdentifiers(prefix, ids) }

    val dictionary = mkDictionary

    // Definitions whose Scala FQN has an override are not written as files of their own; the
    // overrides nest such definitions inside another companion.
    val topLevelDefinitions = definitions.filterNot { case (id, _) => ctx.hasFqnOverride(toScalaFqn(id)) }

    // Appending a Seq to a Map replaces entries with equal keys, so a template's enriched package
    // overwrites the plain record package generated for the same id.
    val allDefinitions = (topLevelDefinitions ++ entityDefinitions).map {
      case (id, pkg) => toFilename(id) -> pkg
    }.toSeq

    (allDefinitions ++ identifiers :+ dictionary).map { case (path, pkg) =>
      // setExtension gives every path the .scala suffix, including the package-object and
      // dictionary paths.
      path.setExtension("scala") -> render(Source(List(pkg)))(using config)
    }.toMap
  }

  /**
   * Only record, variant and enumeration constructors are handled; the partial function is
   * undefined for any other descriptor.
   */
  private def generateDefinition(implicit ctx: Context): PartialFunction[Descriptor, (Identifier, Pkg)] = {
    case Record.Ctor(id, params, fields)   => id -> generateRecord(id, id, params, fields)
    case Variant.Ctor(id, params, cases)   => id -> generateVariant(id, params, cases)
    case Enumeration.Ctor(id, cases)       => id -> generateEnumeration(id, cases)
  }

  /**
   * The id sets the class name, package and FQN, while descriptorId is what getDescriptor reports.
   * Both are the same except for the Archive record built in mkTemplateDefinition.
   */
  private def generateRecord(
      id: Identifier,
      descriptorId: Identifier,
      params: List[String],
      fields: List[(String, Descriptor)],
  )(implicit ctx: Context): Pkg = {
    // defRef is the companion used as the constructor in decoding, and defTpe is the class applied
    // to its own type parameters. For params List("a", "b") defTpe becomes the type applied to a
    // and b.
    val defRef = Names.refOf(toEffectiveScalaFqn(id))
    val defTpe = Names.typeOf(toEffectiveScalaFqn(id), params.map(n => Type.Name(n)): _*)

    // Emits a final case class plus a companion with fromDynamicValue, toDynamicValue and
    // getDescriptor. Decoding pulls fields with record.next in declaration order, and encoding
    // writes them in the same order, so the field list order must match the record's order.
    Pkg(
      Names.refOf(toScalaPackageName(id)),
      List(
        mkClass(toClassName(id))
          .withMods(Mod.Final(), Mod.Case())
          .withTypeParams(params)
          .withCtor(fields.map { case (n, tpe) => Names.fieldName(n) -> meta(tpe).typeReference }),
        mkObject(toClassName(id)).withMembers(
          mkDef(Names.fromDynamicValue)
            .withReturnType(defTpe)
            .withTypeParams(params)
            .withParams(params.map { n =>
              // Each type parameter gets a DynamicValue-to-parameter conversion argument ahead of
              // value, so a record with two parameters takes two conversions.
              Names.fromConv(n) -> mkFunc(
                typeRef(TypeInfo.FQN("com.fenrinia.transcode.schema.DynamicValue")),
                Type.Name(n),
              )
            })
            .withParams(Names.value -> typeRef(TypeInfo.FQN("com.fenrinia.transcode.schema.DynamicValue")))
            .withBody(
              (Names.DynamicValue / Names.withRecordIterator)(
                Names.value,
                Lit.Int(fields.size),
                Term.Function(
                  Term.ParamClause(List(Term.Param(List.empty, Names.record, None, None)), None),
                  defRef(fields.map { case (_, tpe) => meta(tpe).fromDVReference(Names.record / Names.next) }),
                ),
              )
            ),
          mkDef(Names.toDynamicValue)
            .withReturnType(typeRef(TypeInfo.FQN("com.fenrinia.transcode.schema.DynamicValue")))
            .withTypeParams(params)
            .withParams(params.map { n =>
              // The inverse of the decoding conversions: each type parameter needs a function
              // turning it back into a DynamicValue.
              Names.toConv(n) -> mkFunc(
                Type.Name(n),
                typeRef(TypeInfo.FQN("com.fenrinia.transcode.schema.DynamicValue")),
              )
            })
            .withParams(Names.value -> defTpe)
            .withBody(
              (Names.DynamicValue / Term.Name("Record"))(fields.map { case (n, tpe) =>
                // Fields are read through Names.fieldName, the same mapping used for the
                // constructor parameters, so the accessor names line up with the generated case
                // class.
                meta(tpe).toDVReference(Names.value / Term.Name(Names.fieldName(n)))
              })
            ),
          mkVal(Names.getDescriptor)
            .withReturnType(typeRef(TypeInfo.FQN("com.fenrinia.transcode.schema.Descriptor.Constructor")))
            .withBody(
              (Names.Descriptor / Term.Name("constructor"))(
                toIdentifiersRef(descriptorId),
                Names.refOf("scala.Seq")(params.map(n => Lit.String(n))),
                (Names.Descriptor / Names.record)(fields.map { case (n, tpe) =>
                  // The descriptor keeps the raw schema field name, not the Scala-mapped name,
                  // paired with the field type's descriptor.
                  Term.Tuple(List(Lit.String(n), meta(tpe).descriptorReference))
                }),
              )
            ),
        ),
      ),
    )
  }

  /**
   * Emits a sealed trait and a companion holding one final case class per case. Each case's
   * position in cases is its wire index for both decoding and encoding.
   */
  private def generateVariant(
      id: Identifier,
      params: List[String],
      cases: List[(String, Descriptor)],
  )(implicit ctx: Context): Pkg = {
    // Unlike the record path, this reference uses toScalaFqn rather than toEffectiveScalaFqn.
    // Every case class extends this applied trait type.
    val defRef = Names.typeOf(toScalaFqn(id), params.map(n => Type.Name(n)): _*)

    // Holds the five code fragments a case contributes: its class, its decoding body, its encoding
    // pattern and body, and its descriptor.
    case class CaseInfo(
        tpeDef: Defn.Class,
        fromDVBody: Term,
        toDVPat: Pat,
        toDVBody: Term,
        descriptorBody: Term,
    )

    // Each case class is reached through the variant id extended by withSuffixEntityName with the
    // case name.
    val caseInfos = cases.map { case (n, descriptor) =>
      val fqnRef = Names.refOf(toScalaFqn(id.withSuffixEntityName(n)))
      descriptor match {
        // An embedded record case gets its own fields, decoded and encoded the same way as a
        // top-level record, and is matched with a typed pattern binding value.
        case Record.Embedded(recId, fields) =>
          CaseInfo(
            mkClass(n)
              .withMods(Mod.Final(), Mod.Case())
              .withTypeParams(params)
              .withCtor(fields.map { case (name, tpe) => Names.fieldName(name) -> meta(tpe).typeReference }),
            (Names.DynamicValue / Names.withRecordIterator)(
              Names.value,
              Lit.Int(fields.size),
              Term.Function(
                Term.ParamClause(List(Term.Param(List.empty, Names.record, None, None)), None),
                fqnRef(fields.map { case (_, tpe) => meta(tpe).fromDVReference(Names.record / Names.next) }),
              ),
            ),
            Pat.Typed(
              Pat.Var(Names.value),
              Names.typeOf(toScalaFqn(id.withSuffixEntityName(n)), params.map(p => Type.Name(p)): _*),
            ),
            (Names.DynamicValue / Term.Name("Record"))(fields.map { case (name, tpe) =>
              meta(tpe).toDVReference(Names.value / Term.Name(Names.fieldName(name)))
            }),
            (Names.Descriptor / Term.Name("constructor"))(
              toIdentifiersRef(recId),
              Names.refOf("scala.Seq")(params.map(p => Lit.String(p))),
              (Names.Descriptor / Names.record)(fields.map { case (name, tpe) =>
                Term.Tuple(List(Lit.String(name), meta(tpe).descriptorReference))
              }),
            ),
          )

        // A Unit case is a class with an empty parameter list. It is built with no arguments,
        // matched with an empty extractor, and encodes as DynamicValue.Unit.
        case d @ Descriptor.Unit =>
          CaseInfo(
            mkClass(n).withCtor(Nil),
            fqnRef(Nil),
            Pat.Extract(fqnRef, Pat.ArgClause(Nil)),
            Names.DynamicValue / Term.Name("Unit"),
            meta(d).descriptorReference,
          )

        // Every other descriptor, including references to named types, is wrapped in a single
        // field named value whose conversions come from meta.
        case t =>
          CaseInfo(
            mkClass(n).withCtor(Names.fieldName(FieldName("value")) -> meta(t).typeReference),
            fqnRef(meta(t).fromDVReference(Names.value)),
            Pat.Extract(fqnRef, Pat.ArgClause(List(Pat.Var(Names.value)))),
            meta(t).toDVReference(Names.value),
            meta(t).descriptorReference,
          )
      }
    }

    // The trait and companion share the variant's name. Case classes precede the conversion
    // members inside the companion.
    Pkg(
      Names.refOf(toScalaPackageName(id)),
      List(
        mkTrait(toClassName(id)).withMods(Mod.Sealed()).withTypeParams(params),
        mkObject(toClassName(id))
          .withMembers(caseInfos.map { info =>
            // Every case class, whatever its shape, is made final and case, takes all of the
            // variant's type parameters, and extends the sealed trait applied to them.
            info.tpeDef.withMods(Mod.Final(), Mod.Case()).withTypeParams(params).extending(defRef)()
          }: _*)
          .withMembers(
            mkDef(Names.fromDynamicValue)
              .withReturnType(defRef)
              .withTypeParams(params)
              .withParams(params.map { p =>
                Names.fromConv(p) -> mkFunc(
                  typeRef(TypeInfo.FQN("com.fenrinia.transcode.schema.DynamicValue")),
                  Type.Name(p),
                )
              })
              .withParams(Names.value -> typeRef(TypeInfo.FQN("com.fenrinia.transcode.schema.DynamicValue")))
              .withBody(
                Term.Match(
                  (Names.DynamicValue / Term.Name("variant"))(Names.value),
                  caseInfos.zipWithIndex.map { case (info, idx) =>
                    // The pattern binds the payload as `value`, shadowing the method parameter, so
                    // each case's fromDVBody (built against Names.value) reads the payload rather
                    // than the whole variant. The scrutinee is DynamicValue.variant(value). The
                    // index is the case's position in `cases`, so reordering cases changes the wire
                    // index. Any index outside 0 until cases.size falls to unexpectedCase.
                    Case(Pat.Tuple(List[Pat](Lit.Int(idx), Pat.Var(Names.value))), None, info.fromDVBody)
                  } :+ Case(Pat.Wildcard(), None, Names.unexpectedCase),
                )
              ),
            mkDef(Names.toDynamicValue)
              .withReturnType(typeRef(TypeInfo.FQN("com.fenrinia.transcode.schema.DynamicValue")))
              .withTypeParams(params)
              .withParams(params.map { p =>
                Names.toConv(p) -> mkFunc(
                  Type.Name(p),
                  typeRef(TypeInfo.FQN("com.fenrinia.transcode.schema.DynamicValue")),
                )
              })
              .withParams(Names.value -> defRef)
              .withBody(
                Term.Match(
                  Names.value,
                  caseInfos.zipWithIndex.map { case (info, idx) =>
                    // The pattern shadows the method's value with the case instance, so toDVBody
                    // reads its fields. For example, the third case encodes as Variant(2, body).
                    // No wildcard is added because the trait is sealed and each case has a clause.
                    Case(
                      info.toDVPat,
                      None,
                      (Names.DynamicValue / Term.Name("Variant"))(Lit.Int(idx), info.toDVBody),
                    )
                  },
                )
              ),
            mkVal(Names.getDescriptor)
              .withReturnType(typeRef(TypeInfo.FQN("com.fenrinia.transcode.schema.Descriptor.Constructor")))
              .withBody(
                (Names.Descriptor / Term.Name("constructor"))(
                  toIdentifiersRef(id),
                  Names.refOf("scala.Seq")(params.map(p => Lit.String(p))),
                  (Names.Descriptor / Term.Name("variant"))(caseInfos.map { info =>
                    // The case name comes from the generated class name, which is the schema case
                    // name n.
                    Term.Tuple(List(Lit.String(info.tpeDef.name.value), info.descriptorBody))
                  }),
                )
              ),
          ),
      ),
    )
  }

  /**
   * Emits a sealed trait with one case object per name, encoded as its position in cases.
   */
  private def generateEnumeration(
      id: Identifier,
      cases: List[String],
  )(implicit ctx: Context): Pkg = {
    val defRef = Names.typeOf(toScalaFqn(id))

    // Enumerations take no type parameters, so no conversion arguments are generated.
    Pkg(
      Names.refOf(toScalaPackageName(id)),
      List(
        mkTrait(toClassName(id)).withMods(Mod.Sealed()),
        mkObject(toClassName(id))
          .withMembers(cases.map(name => mkObject(name).withMods(Mod.Case()).extending(defRef)()): _*)
          .withMembers(
            mkDef(Names.fromDynamicValue)
              .withReturnType(defRef)
              .withParams(Names.value -> typeRef(TypeInfo.FQN("com.fenrinia.transcode.schema.DynamicValue")))
              .withBody(
                Term.Match(
                  (Names.DynamicValue / Term.Name("enumeration"))(Names.value),
                  cases.zipWithIndex.map { case (n, idx) =>
                    // With cases List("Red", "Green"), index 0 decodes to Red and 1 to Green. Any
                    // other integer reaches the wildcard and unexpectedCase.
                    Case(Lit.Int(idx), None, Names.refOf(toScalaFqn(id)) / Term.Name(n))
                  } :+ Case(Pat.Wildcard(), None, Names.unexpectedCase),
                )
              ),
            mkDef(Names.toDynamicValue)
              .withReturnType(typeRef(TypeInfo.FQN("com.fenrinia.transcode.schema.DynamicValue")))
              .withParams(Names.value -> defRef)
              .withBody(
                Term.Match(
                  Names.value,
                  cases.zipWithIndex.map { case (n, idx) =>
                    // Each case object is matched by its stable reference and mapped to
                    // Enumeration(idx), the inverse of fromDynamicValue.
                    Case(
                      Names.refOf(toScalaFqn(id)) / Term.Name(n),
                      None,
                      (Names.DynamicValue / Term.Name("Enumeration"))(Lit.Int(idx)),
                    )
                  },
                )
              ),
            mkVal(Names.getDescriptor)
              .withReturnType(typeRef(TypeInfo.FQN("com.fenrinia.transcode.schema.Descriptor.Constructor")))
              .withBody(
                (Names.Descriptor / Term.Name("constructor"))(
                  toIdentifiersRef(id),
                  (Names.Descriptor / Term.Name("enumeration"))(cases.map(n => Lit.String(n))),
                )
              ),
          ),
      ),
    )
  }

  /**
   * Rebuilds a template's payload record so that the class and companion extend Template, and adds
   * the choice types inside the companion. The result is keyed by the template id so that it
   * replaces the plain record in generate.
   */
  private def mkTemplateDefinition(
      definitions: Map[Identifier, Pkg]
  )(entity: Template[Descriptor])(implicit ctx: Context): (Identifier, Pkg) = {

    // The payload's package must contain exactly a class followed by an object, as generateRecord
    // produces. A trait-based definition fails this pattern with a MatchError, and an id missing
    // from definitions throws.
    val List(templateClass: Defn.Class, templateObject: Defn.Object) =
      definitions(entity.templateId).stats

    // A choice whose argument is not a Constructor raises a MatchError, since the match below has
    // no other case.
    val choiceMembers = entity.choices.flatMap { choice =>
      choice.argument match {
        case Constructor(choiceId) =>
          val List(choiceClass: Defn.Class, choiceObject: Defn.Object) =
            // Archive does not reuse its argument's definition. It gets a fresh field-less record
            // named after the template with the choice name, while its descriptor still reports
            // choiceId. Every template has an Archive, so the record is named under a context of
            // this template alone, whose overrides nest it in this template's own companion.
            if (choice.name != ChoiceName.Archive) definitions(choiceId).stats
            else generateRecord(entity.templateId.withEntityName(choice.name), choiceId, List.empty, List.empty)(
              using new Context(Dictionary(Seq(entity)))
            ).stats

          // The class extends Choice applied to the payload and result types, with the template id
          // and choice name as constructor arguments. The object also extends Generated of the
          // choice class.
          List(
            choiceClass
              .copy()
              .extending(
                typeRef(
                  TypeInfo.Application(
                    TypeInfo.FQN("com.fenrinia.transcode.scala.Choice"),
                    List(TypeInfo.Wild, TypeInfo.Wild),
                  ),
                  meta(entity.payload).typeReference,
                  meta(choice.result).typeReference,
                )
              )(
                toIdentifiersRef(entity.templateId),
                Names.refOf("com.fenrinia.transcode.schema.ChoiceName")(
                  Lit.String(choice.name)
                ),
              ),
            choiceObject
              .copy()
              .extending(
                typeRef(
                  TypeInfo.Application(
                    TypeInfo.FQN("com.fenrinia.transcode.scala.Choice"),
                    List(TypeInfo.Wild, TypeInfo.Wild),
                  ),
                  meta(entity.payload).typeReference,
                  meta(choice.result).typeReference,
                )
              )(
                toIdentifiersRef(entity.templateId),
                Names.refOf("com.fenrinia.transcode.schema.ChoiceName")(
                  Lit.String(choice.name)
                ),
              )
              .extending(
                typeRef(
                  TypeInfo.Application(TypeInfo.FQN("com.fenrinia.transcode.scala.Generated"), List(TypeInfo.Wild)),
                  choiceClass.name,
                )
              )(),
          )
      }
    }

    // The template class and companion both extend Template(templateId), and the companion also
    // extends Generated of the template class. The choice types are appended after the existing
    // companion members.
    entity.templateId -> Pkg(
      Names.refOf(toScalaPackageName(entity.templateId)),
      List(
        templateClass.extending(typeRef(TypeInfo.FQN("com.fenrinia.transcode.scala.Template")))(
          toIdentifiersRef(entity.templateId)
        ),
        templateObject
          .withMembers(choiceMembers: _*)
          .extending(typeRef(TypeInfo.FQN("com.fenrinia.transcode.scala.Template")))(
            toIdentifiersRef(entity.templateId)
          )
          .extending(
            typeRef(
              TypeInfo.Application(TypeInfo.FQN("com.fenrinia.transcode.scala.Generated"), List(TypeInfo.Wild)),
              templateClass.name,
            )
          )(),
      ),
    )
  }

  /**
   * Produces prefix/package with a package object named after the prefix. Ids are sorted so the
   * vals come out in a stable order.
   */
  private def mkIdentifiers(damlPkgPrefix: String, ids: Seq[Identifier]): (RelPath, Pkg.Object) =
    os.rel / damlPkgPrefix / "package" -> Pkg.Object(
      Nil,
      Term.Name(damlPkgPrefix),
      scala.meta.Template(
        Nil,
        Nil,
        Self(Name.Anonymous(), None),
        ids.toList.sorted.map { id =>
          // Each val rebuilds the full Identifier from its five string parts.
          mkVal(toIdentifiersFieldName(id)).withBody(
            Names.refOf("com.fenrinia.transcode.schema.Identifier")(
              Names.refOf("com.fenrinia.transcode.schema.PackageId")(
                Lit.String(id.packageId)
              ),
              Names.refOf("com.fenrinia.transcode.schema.PackageName")(
                Lit.String(id.packageName)
              ),
              Names.refOf("com.fenrinia.transcode.schema.PackageVersion")(
                Lit.String(id.packageVersion)
              ),
              Names.refOf("com.fenrinia.transcode.schema.ModuleName")(
                Lit.String(id.moduleName)
              ),
              Names.refOf("com.fenrinia.transcode.schema.EntityName")(
                Lit.String(id.entityName)
              ),
            )
          )
        },
        Nil,
      ),
    )

  /**
   * Writes daml/Daml with an entities dictionary over every schema entity, sorted by template id
   * for stable output.
   */
  private def mkDictionary(implicit ctx: Context): (RelPath, Pkg) =
    os.rel / "daml" / "Daml" -> Pkg(
      Term.Name("daml"),
      List(
        mkObject("Daml").withMembers(
          mkVal(Term.Name("entities"))
            .withReturnType(
              typeRef(
                TypeInfo.Application(
                  TypeInfo.FQN("com.fenrinia.transcode.schema.Dictionary"),
                  List(
                    TypeInfo.Application(
                      TypeInfo.FQN("com.fenrinia.transcode.scala.Generated"),
                      List(TypeInfo.Wild),
                    )
                  ),
                )
              )
            )
            .withBody(
              (Names.refOf("com.fenrinia.transcode.schema.Dictionary") / Term.Name("make"))(
                ctx.schema.entities.sortBy(_.templateId).map { template =>
                  // The arguments, in order, are the id, the template companion, an optional key
                  // codec, the interface flag, the implemented interface ids, and the choices.
                  Names.refOf("com.fenrinia.transcode.schema.Template")(
                    toIdentifiersRef(template.templateId),
                    Names.refOf(toScalaFqn(template.templateId)),
                    template.key.fold[Term](Names.refOf("scala.None")) { key =>
                      Names.refOf("scala.Some")(mkGenerated(key))
                    },
                    Lit.Boolean(template.isInterface),
                    Names.refOf("scala.Seq")(
                      template.implements.map(i => toIdentifiersRef(i))
                    ),
                    Names.refOf("scala.Seq")(template.choices.map { choice =>
                      // Each choice records its name, whether it is consuming, its companion
                      // reference, and a Generated codec for its result type.
                      Names.refOf("com.fenrinia.transcode.schema.Choice")(
                        Names.refOf("com.fenrinia.transcode.schema.ChoiceName")(
                          Lit.String(choice.name)
                        ),
                        Lit.Boolean(choice.consuming),
                        Names.refOf(toScalaFqn(template.templateId.withSuffixEntityName(choice.name))),
                        mkGenerated(choice.result),
                      )
                    }),
                  )
                }
              )
            )
        )
      ),
    )

  // Wildcards are filled with the queued type arguments in order; with none left, a wildcard type is used.
  private def go(tpe: TypeInfo)(implicit paramQ: mutable.Queue[Type]): Type = tpe match {
    case TypeInfo.FQN(name) => Names.typeOf(name)
    case TypeInfo.Application(info, args) =>
      // Arguments are translated left to right, so nested wildcards take queued types in reading
      // order. For example, F applied to (G applied to a wildcard, then a wildcard) with queued A
      // and B becomes F[G[A], B].
      Type.Apply(go(info), Type.ArgClause(args.map(a => go(a))))
    case TypeInfo.Wild =>
      if (paramQ.isEmpty) mkWildCard
      else paramQ.dequeue()
  }

  // Type arguments not consumed by wildcards are applied to the resulting type.
  private def typeRef(tpe: TypeInfo, typeArgs: Type*): Type = {
    // The queue is implicit so that every recursive go call draws from the same shared sequence of
    // arguments.
    implicit val paramQ: mutable.Queue[Type] = mutable.Queue.from(typeArgs)
    val result = go(tpe)
    // Leftover arguments are applied to the result. For example, FQN("X") with argument A becomes
    // X[A], while an application of Generated to one wildcard with no arguments becomes
    // Generated[_].
    if (paramQ.isEmpty) result
    else Type.Apply(result, Type.ArgClause(paramQ.toList))
  }

  /**
   * Builds a Generated value from the descriptor's decoding reference, encoding reference and
   * descriptor reference, in that order.
   */
  def mkGenerated(tpe: Descriptor)(implicit ctx: Context): Term =
    Names.refOf("com.fenrinia.transcode.scala.Generated")(
      meta(tpe).fromDVReference,
      meta(tpe).toDVReference,
      meta(tpe).descriptorReference,
    )
}

/**
 * A ready instance that renders with the Scala 2.13 dialect.
 */
object ScalaCodegen extends ScalaCodegen(Config(scala.meta.dialects.Scala213))
