/*
 * Turns the templates and interfaces of the root packages into Template entries of a Schema and
 * hands that Dictionary to the visitor. Types memoises one Constructor per package, module and
 * name, and queues its data definition, so building a descriptor never recurses into a type's own
 * fields. resolveBodies fills the bodies afterwards, which lets recursive types refer to
 * themselves. It must run after every descriptor is built and before the visitor sees the schema.
 * An UnresolvedReference raised anywhere becomes a Left with its message, and other exceptions
 * pass through.
 */
package com.fenrinia.transcode.daml_lf

import com.fenrinia.transcode.daml_lf.Ast.{DataCons, PackageSignature, Type}
import com.fenrinia.transcode.daml_lf.Ref.PackageId
import com.fenrinia.transcode.schema.*

import scala.collection.mutable

/** Reads the templates and interfaces of packages into a schema, resolving types across packages. */
object LfSchemaProcessor {
  def process(
      rootPackages: IterableOnce[PackageId],
      getPackageSignature: PackageId => PackageSignature,
      filter: IdentifierFilter,
      visitor: SchemaVisitor
  ): Either[String, visitor.Result] =
    try {
      val types = new Types(getPackageSignature)
      val entities = for {
        // The roots are read into a list once, since an IterableOnce may not be traversable twice.
        pkgId                    <- rootPackages.iterator.toList
        pkg                       = types.signature(pkgId)
        (moduleName, module)     <- pkg.modules
        (name, choices, key, implements, isInterface) <-
          module.templates.map((n, t) => (n, t.choices, t.key, t.implements, false)) ++
            module.interfaces.map((n, i) => (n, i.choices, None, Nil, true))
        id = Identifier(pkgId, pkg.name, pkg.version, moduleName, name)
        // The filter runs before any descriptor is built, so a rejected entity's types are
        // resolved only if an accepted entity uses them.
        if filter.accept(id)
      } yield Template(
        id,
        types.descriptor(Type.Con(pkgId, moduleName, name, Nil)),
        key.map(types.descriptor),
        isInterface,
        implements.map(i => types.identifier(i.packageId, i.module, i.name)),
        choices.map(c => Choice(c.name, c.consuming, types.descriptor(c.argument), types.descriptor(c.result)))
      )
      // This call must follow the loop, because the constructors made above have no entry in
      // bodies until it runs.
      types.resolveBodies()
      Right(visitor.visit(Dictionary(entities)))
    } catch {
      case e: UnresolvedReference => Left(e.getMessage)
    }

  private final class UnresolvedReference(message: String) extends Exception(message)

  /** Turns types into descriptors; each named type gets one constructor, whose body is resolved later. */
  private final class Types(getPackageSignature: PackageId => PackageSignature) {
    private val constructors = mutable.HashMap.empty[(PackageId, String, String), Descriptor.Constructor]
    private val bodies       = mutable.HashMap.empty[(PackageId, String, String), Descriptor]
    private val unresolved   = mutable.Queue.empty[((PackageId, String, String), DataCons)]

    def signature(pkgId: PackageId): PackageSignature =
      // A Map-backed lookup throws NoSuchElementException for an unknown id, and that becomes an
      // UnresolvedReference naming the package.
      try getPackageSignature(pkgId)
      catch { case _: NoSuchElementException => throw UnresolvedReference(s"unknown package $pkgId") }

    def identifier(pkgId: PackageId, module: String, name: String): Identifier = {
      val pkg = signature(pkgId)
      Identifier(pkgId, pkg.name, pkg.version, module, name)
    }

    def descriptor(tpe: Type): Descriptor = tpe match {
      case Type.Builtin(name, args) =>
        (name, args.map(descriptor)) match {
          case ("Unit", Nil)           => Descriptor.Unit
          case ("Bool", Nil)           => Descriptor.Bool
          case ("Text", Nil)           => Descriptor.Text
          case ("Int64", Nil)          => Descriptor.Int64
          case ("Timestamp", Nil)      => Descriptor.Timestamp
          case ("Date", Nil)           => Descriptor.Date
          case ("Party", Nil)          => Descriptor.Party
          case ("ContractId", List(t)) => Descriptor.ContractId(t)
          case ("List", List(t))       => Descriptor.List(t)
          case ("Optional", List(t))   => Descriptor.Optional(t)
          case ("TextMap", List(t))    => Descriptor.TextMap(t)
          case ("GenMap", List(k, v))  => Descriptor.GenMap(k, v)
          case _                       => throw UnresolvedReference(s"unknown type $name with ${args.size} arguments")
        }
      case Type.Numeric(scale) => Descriptor.Numeric(scale)
      case Type.Var(name)      => Descriptor.Variable(name)
      case Type.Con(pkgId, module, name, args) =>
        // getOrElseUpdate gives every later mention of the same type the same constructor, so each
        // type is looked up and queued only once.
        val ctor = constructors.getOrElseUpdate((pkgId, module, name), constructor(pkgId, module, name))
        if (args.isEmpty) ctor else Descriptor.Application(ctor, args.map(descriptor)*)
    }

    private def constructor(pkgId: PackageId, module: String, name: String): Descriptor.Constructor = {
      val key = (pkgId, module, name)
      val dataType = signature(pkgId).modules
        .collectFirst { case (`module`, m) => m.dataTypes.collectFirst { case (`name`, d) => d } }
        .flatten
        .getOrElse(throw UnresolvedReference(s"unknown type $module:$name in package $pkgId"))
      unresolved.enqueue(key -> dataType.cons)
      // bodies(key) has no entry yet at this point; resolveBodies sets it when this key is
      // dequeued.
      Descriptor.constructor(identifier(pkgId, module, name), dataType.params, bodies(key))
    }

    /** Resolves the body of every constructor made so far, and of those their bodies refer to. */
    def resolveBodies(): Unit =
      // Converting a body can create and enqueue further constructors, so the loop runs until the
      // queue is empty. A type already in constructors is not queued again, and that is what ends
      // the loop for a recursive type.
      while (unresolved.nonEmpty) {
        val (key, cons) = unresolved.dequeue()
        bodies(key) = cons match {
          case DataCons.Record(fields)  => Descriptor.Record(fields.map((n, t) => n -> descriptor(t)))
          case DataCons.Variant(cases)  => Descriptor.Variant(cases.map((n, t) => n -> descriptor(t)))
          case DataCons.Enum(cases)     => Descriptor.Enumeration(cases)
        }
      }
  }
}
