package com.fenrinia.transcode.codegen

import com.fenrinia.transcode.schema.{Identifier, TypeVarName}
import org.scalafmt.Scalafmt

import _root_.scala.meta.*
import _root_.scala.meta.contrib.*
import _root_.scala.meta.trees.Origin
import _root_.scala.meta.internal.prettyprinters.TreeSyntax.reprint

package object scala {
  extension (term: Term)
    /**
     * The varargs form delegates to the `Seq` form, which wraps every argument in one argument
     * clause.
     */
    def apply(arg: Term, args: Term*): Term = term.apply(arg +: args)
    def apply(args: Seq[Term]): Term = Term.Apply(term, Term.ArgClause(args.toList))
    infix def /(name: Term.Name): Term.Select = Term.Select(term, name)

  extension (tpe: Type)
    /**
     * Type arguments are applied only when present, so `tpe * Nil` returns `tpe` itself rather
     * than an applied type with an empty clause.
     */
    infix def *(args: Seq[Type]): Type = if args.nonEmpty then Type.Apply(tpe, Type.ArgClause(args.toList)) else tpe

  extension (id: Identifier)
    def toClassName: String = id.entityName
    def toScalaPackageName: String = s"${id.damlPackagePrefix}.${id.moduleName.toLowerCase}"
    def toScalaFqn: String = s"${id.toScalaPackageName}.${id.toClassName}"
    def toEffectiveScalaFqn(using ctx: Context): String = ctx.effectiveFqn(id.toScalaFqn)
    /**
     * Each dot-separated segment of the FQN becomes a path segment, with no extension added:
     * `a.b.C` becomes `a/b/C`.
     */
    def toFilename: os.RelPath = id.toScalaFqn.split('.').foldLeft(os.rel)(_ / _)
    /**
     * Colons become double underscores and dots single ones: a qualified name `A.B:C` gives the
     * field name `A_B__C`.
     */
    def toIdentifiersFieldName: Term.Name = Term.Name(id.qualifiedName.replace(":", "__").replace(".", "_"))
    def toIdentifiersRef: Term.Ref = Names.refOf(id.damlPackagePrefix) / id.toIdentifiersFieldName
    /**
     * Lowercases the canonical package name and turns hyphens into underscores, so a canonical
     * name `My-Pkg` gives `my_pkg`.
     */
    def damlPackagePrefix: String = canonicalPackageName(id).toLowerCase.replace("-", "_")

  def render(source: Source)(using config: Config): String =
    val modernise = modernizeForScala3(source)
    val importFqns = importFqnStatements(modernise)
    val printScala = reprint(importFqns)(config.dialect)
    Scalafmt.format(printScala.toString(), ScalafmtConf(config.dialect)).toEither.fold(t => throw t, x => x)

  private[scala] def modernizeForScala3(source: Source)(using config: Config): Source =
    if config.dialect.allowExtensionMethods
    then
      // Rewrites `DynamicValue.fun(value)` into `value.fun`, only when the receiver equals
      // `Names.DynamicValue` and the single argument is a plain name.
      source.transform { case Term.Apply.After_4_6_0(Term.Select(dv, fun), Term.ArgClause(List(value: Term.Name), None)) if Names.DynamicValue.isEqual(dv) =>
        value./(fun)
      }.asInstanceOf[Source]
    else source

  private[scala] def importFqnStatements(source: Source)(using config: Config): Source =

    // The first package clause found supplies this file's qualifier. Without one, the qualifier is
    // `Term.Anonymous` and the top-level statements are used.
    val (thisQual, stats) = source
      .collectFirst { case Pkg(ref, stats) =>
        (ref, stats)
      }
      .getOrElse(Term.Anonymous(), source.stats)

    // The name of the first member inside the first statement counts as this file's own type. This
    // throws if there are no statements or the first one holds no member.
    val thisType = stats.head.collectFirst { case memb: Member => memb.name }.get

    def isImportableFqn(qual: Term.Ref, name: Name) =
      // `a.b.Foo` is importable but `a.Outer.Foo` is not, because its qualifier has an uppercase
      // letter.
      name.value.headOption.exists(_.isUpper) &&
        !qual.toString.exists(_.isUpper) // a qualifier without capital letters is assumed to be a package name

    def isThisTypeFqn(qual: Term.Ref, name: Name) =
      qual.isEqual(thisQual) && name.value == thisType.value

    def isImportable(qual: Term.Ref, name: Name) =
      isImportableFqn(qual, name) && !isThisTypeFqn(qual, name)

    // Keying by the printed FQN collapses repeated uses of the same reference into one candidate.
    val candidates = source.collect {
      case Term.Select(qual: Term.Ref, name) if isImportable(qual, name) => s"$qual.$name" -> (qual, name)
      case Type.Select(qual: Term.Ref, name) if isImportable(qual, name) => s"$qual.$name" -> (qual, name)
    }.toMap

    // conflicting types names we do not import but used FQN instead
    val clashes = candidates
      .groupMapReduce { case (_, (_, n)) => n.value } { _ => 1 } { _ + _ }
      .collect { case (n, c) if c > 1 => n }
    // Names defined anywhere in the source are banned too, so an import never shadows a local
    // definition.
    val members = source.collect { case m: Member => m.name.value }
    val banned = members ++ clashes

    val imports = candidates.filterNot { case (_, (_, n)) => banned.contains(n.value) }

    val importStats =
      imports.toList
        .sortBy(_._1)
        .map {
          // Sorting by FQN keeps the import order stable, and each qualifier is rooted so it
          // cannot resolve against a nearby package.
          case (_, (q, n)) => Import(Importer(prependRoot(q), List(Importee.Name(Name.Indeterminate(n.value)))) :: Nil)
        }

    val traits = source.collect { case t: Defn.Trait => t.name.value }
    val classes = source.collect {
      case t: Defn.Class => t.name.value
      // objects defined inside another object
      case t: Defn.Object if t.parent.flatMap(_.parent).exists(_.isInstanceOf[Defn.Object]) => t.name.value
    }

    // When a name is both a trait and a class or nested object, references to this file's own type
    // are left qualified instead of shortened.
    val clashInTrait = traits.intersect(classes).nonEmpty
    // The first case that matches a node wins. The two `Source` cases place the imports right
    // after the package clause, or at the top when there is none.
    source.transform {
      // insert imports after package
      case Source(List(Pkg(ref, stats))) => Source(List(Pkg(ref, importStats ++ stats)))
      case Source(stats)                 => Source(importStats ++ stats)
      // do not prefix local and imported terms
      case Term.Select(qual: Term.Ref, name) if (isThisTypeFqn(qual, name) && !clashInTrait) || imports.contains(s"$qual.$name") => name
      // prefix other fully qualified terms with _root_
      case term @ Term.Select(qual: Term.Ref, name) if isImportableFqn(qual, name)                                                      => prependRoot(term)
      // do not prefix local and imported types
      case Type.Select(qual: Term.Ref, name) if (isThisTypeFqn(qual, name) && !clashInTrait) || imports.contains(s"$qual.$name") => name
      // prefix other fully qualified types with _root_
      case typ @ Type.Select(qual: Term.Ref, name) if isImportableFqn(qual, name) => prependRoot(typ)
    }.asInstanceOf[Source]

  def prependRoot(ref: Term.Ref): Term.Ref =
    ref match {
      // A lone name becomes `_root_.name` unless it already is `_root_`, so applying the prefix
      // twice adds it only once.
      case n @ Term.Name(name) if name != "_root_" => Term.Select(Term.Name("_root_"), n)
      // `shaded.x.Y` becomes `_root_.x.Y`, because the `shaded` segment is dropped before rooting
      // the rest.
      case Term.Select(Term.Name("shaded"), n)     => prependRoot(n) // drop the `shaded` prefix
      case Term.Select(t: Term.Ref, n)             => Term.Select(prependRoot(t), n)
      case other                                   => other
    }

  def prependRoot(ref: Type.Ref): Type =
    ref match {
      // Only the qualifier is rooted. A bare `Type.Name` has no qualifier and is returned
      // unchanged.
      case Type.Select(q, r) => Type.Select(prependRoot(q), r)
      case other             => other
    }

  def mkObject(name: String): Defn.Object =
    Defn.Object(List.empty, Term.Name(name), mkTemplate)

  def mkClass(name: String): Defn.Class =
    Defn.Class(
      mods = List.empty,
      name = Type.Name(name),
      tparamClause = Type.ParamClause(List.empty),
      ctor = Ctor.Primary(List.empty, Name.Anonymous(), Seq.empty),
      templ = mkTemplate
    )

  def mkTrait(name: String): Defn.Trait =
    Defn.Trait(
      mods = List.empty,
      name = Type.Name(name),
      tparamClause = Type.ParamClause(List.empty),
      ctor = Ctor.Primary(List.empty, Name.Anonymous(), Seq.empty),
      templ = mkTemplate
    )

  def mkTemplate =
    Template(
      early = List.empty,
      inits = List.empty,
      self = Self(Name.Anonymous(), None),
      stats = List.empty,
      derives = Nil
    )

  def mkDef(name: Term.Name): Defn.Def =
    // The `???` body is a placeholder, meant to be replaced through `withBody`.
    Defn.Def(mods = List.empty, name = name, paramClauseGroups = List.empty, decltpe = None, body = Term.Name("???"))

  def mkVal(name: Term.Name): Defn.Val =
    Defn.Val(mods = List.empty, pats = List(Pat.Var(name)), decltpe = None, rhs = Term.Name("???"))

  def mkFunc(from: Type, to: Type): Type.Function =
    Type.Function(Type.FuncParamClause(List(from)), to)

  // the parsed origin makes the wildcard print as `?`
  def mkWildCard: Type.Wildcard =
    Type.Wildcard(Origin.Parsed(Origin.ParsedSource(Input.String("?")), 0, 1), Type.Bounds(None, None))

  extension (defo: Defn.Def)
    def withReturnType(tpe: Type): Defn.Def =
      defo.copy(decltpe = Some(tpe))

    def withTypeParams(typeParams: Seq[TypeVarName]): Defn.Def =
      // An empty sequence returns the def unchanged. Each type parameter has no bounds, modifiers
      // or context bounds.
      if typeParams.isEmpty then defo
      else
        defo.copy(
          tparams = typeParams.toList.map(n =>
            Type.Param(List.empty, Name(n), Type.ParamClause(List.empty), Type.Bounds(None, None), List.empty, List.empty)
          )
        )
    def withParams(param: (Name, Type), params: (Name, Type)*): Defn.Def =
      defo.withParams(param +: params)

    def withParams(params: Seq[(Name, Type)]): Defn.Def =
      if params.isEmpty then defo
      else
        // Each call appends one more parameter clause after the existing ones. So `withParams(a ->
        // A)` followed by `withParams(b -> B)` gives `(a: A)(b: B)`.
        defo.copy(
          paramss = defo.paramClauses.toList.map(_.values) :+ params.map { case (name, tpe) => Term.Param(List.empty, name, Some(tpe), None) }.toList
        )

  extension (defo: Defn.Val)
    def withReturnType(tpe: Type): Defn.Val =
      defo.copy(decltpe = Some(tpe))

  extension [A <: (Defn.Def | Defn.Val)](hasBody: A)
    def withBody(body: Term): A =
      // `copy` returns the concrete tree type, so the result is cast back to `A` to keep the
      // caller's static type.
      hasBody match
        case d: Defn.Def => d.copy(body = body).asInstanceOf[A]
        case v: Defn.Val => v.copy(rhs = body).asInstanceOf[A]

  extension (defo: Defn.Object)
    def withMods(mods: Mod*): Defn.Object =
      // Modifiers are deduplicated by their printed form, so adding `case` twice keeps a single
      // `case`.
      defo.copy(mods = (defo.mods ++ mods).distinctBy(_.toString))

    def extending(types: Type*)(args: Term*): Defn.Object =
      defo.copy(
        templ = defo.templ.copy(
          inits = defo.templ.inits ++ types.map(tpe => Init(tpe, Name.Anonymous(), List(Term.ArgClause(args.toList)).filter(_ => args.nonEmpty)))
        )
      )
    def withMembers(stats: Stat*): Defn.Object =
      defo.copy(templ = defo.templ.copy(stats = defo.templ.stats ++ stats.toList))

  extension (defo: Defn.Class)
    def withMods(mods: Mod*): Defn.Class =
      defo.copy(mods = (defo.mods ++ mods).distinctBy(_.toString))

    /**
     * Unlike `Defn.Def.withTypeParams`, this replaces the existing type parameters, so an empty
     * sequence clears them.
     */
    def withTypeParams(params: Seq[TypeVarName]): Defn.Class =
      defo.copy(tparams =
        Type.ParamClause(
          params.toList.map(n =>
            Type.Param(List.empty, Name(n), Type.ParamClause(List.empty), Type.Bounds(None, None), List.empty, List.empty)
          )
        ).values
      )

    def withCtor(field: (String, Type)): Defn.Class = withCtor(Seq(field))

    def withCtor(fields: Seq[(String, Type)]): Defn.Class =
      // Replaces any existing constructor with one parameter clause made from the given name and
      // type pairs, kept in order.
      defo.copy(ctor = Ctor.Primary(List.empty, Name.Anonymous(), List(Term.ParamClause(fields.map((n, t) => Term.Param(List.empty, Name(n), Some(t), None)).toList))))

    def extending(types: Type*)(args: Term*): Defn.Class =
      defo.copy(
        templ = defo.templ.copy(
          inits = defo.templ.inits ++ types.map(tpe => Init(tpe, Name.Anonymous(), List(Term.ArgClause(args.toList)).filter(_ => args.nonEmpty)))
        )
      )

  extension (defo: Defn.Trait)
    def withMods(mods: Mod*): Defn.Trait =
      defo.copy(mods = (defo.mods ++ mods).distinctBy(_.toString))

    def withTypeParams(params: Seq[TypeVarName]): Defn.Trait =
      defo.copy(tparams =
        Type.ParamClause(
          params.toList.map(n =>
            Type.Param(List.empty, Name(n), Type.ParamClause(List.empty), Type.Bounds(None, None), List.empty, List.empty)
          )
        ).values
      )

  /**
   * Lowercases only the first character. An empty string stays empty, because `take(1)` and
   * `drop(1)` both yield empty strings.
   */
  extension (name: String) def uncapitalize: String = name.take(1).toLowerCase() + name.drop(1)
}
