package com.fenrinia.transcode.schema

import scala.annotation.varargs
import scala.collection.mutable

/** Describes the shape of a type: a built-in type, a named data type, an application or a body. */
sealed trait Descriptor {
  /** The case's simple name, such as "Text" or "ContractId". */
  def descriptorName: String = getClass.getSimpleName.stripSuffix("$")
}

object Descriptor {
  case object Unit                                         extends Descriptor
  case object Bool                                         extends Descriptor
  case object Text                                         extends Descriptor
  case object Int64                                        extends Descriptor
  final case class Numeric(scale: Int)                     extends Descriptor
  case object Timestamp                                    extends Descriptor
  case object Date                                         extends Descriptor
  case object Party                                        extends Descriptor
  final case class ContractId(value: Descriptor)           extends Descriptor
  final case class List(value: Descriptor)                 extends Descriptor
  final case class Optional(value: Descriptor)             extends Descriptor
  final case class TextMap(value: Descriptor)              extends Descriptor
  final case class GenMap(key: Descriptor, value: Descriptor) extends Descriptor
  final case class Variable(name: TypeVarName)             extends Descriptor

  /**
   * A named data type. Its body is evaluated lazily, so a type may refer to itself; two constructors
   * with the same id are equal.
   */
  final class Constructor(val id: Identifier, val params: Seq[TypeVarName], body0: () => Descriptor) extends Descriptor {
    lazy val body: Descriptor = body0()
    override def equals(other: Any): Boolean = other match {
      case c: Constructor => c.id == id
      case _              => false
    }
    override def hashCode: Int      = id.hashCode
    override def toString: String   = s"Constructor(${id.qualifiedName})"
  }

  object Constructor {
    /** The id followed by the type parameters: `Constructor(id)` matches a type without parameters. */
    def unapplySeq(c: Constructor): Some[(Identifier, Seq[TypeVarName])] = Some((c.id, c.params))

    /** A named type with the map of its parameters to their arguments, empty when it is not applied. */
    object Applied {
      def unapply(d: Descriptor): Option[(Identifier, scala.List[(TypeVarName, Descriptor)], Constructor)] = d match {
        case c: Constructor           => Some((c.id, Nil, c))
        case Application(c, args*)    => Some((c.id, c.params.toList.zip(args), c))
        case _                        => None
      }
    }
  }

  /** A named type applied to type arguments. */
  final case class Application(ctor: Constructor, args: Descriptor*) extends Descriptor

  final case class Record(fields: scala.List[(FieldName, Descriptor)]) extends Descriptor
  final case class Variant(cases: scala.List[(VariantConName, Descriptor)]) extends Descriptor
  final case class Enumeration(cases: scala.List[EnumConName]) extends Descriptor

  // A variant case with fields refers to the record the language makes for it, named "Variant.Case".
  private def isEmbedded(id: Identifier) = id.entityName.contains('.')

  object Record {
    /** A named record, other than a variant case's own record. */
    object Ctor {
      def unapply(d: Descriptor): Option[(Identifier, scala.List[TypeVarName], scala.List[(FieldName, Descriptor)])] = d match {
        case c: Constructor if !isEmbedded(c.id) => c.body match {
            case Record(fields) => Some((c.id, c.params.toList, fields))
            case _              => None
          }
        case _ => None
      }
    }

    /** The record of a variant case, as the case's payload. */
    object Embedded {
      def unapply(d: Descriptor): Option[(Identifier, scala.List[(FieldName, Descriptor)])] = d match {
        case Constructor.Applied(id, _, c) if isEmbedded(id) => c.body match {
            case Record(fields) => Some((id, fields))
            case _              => None
          }
        case _ => None
      }
    }
  }

  object Variant {
    object Ctor {
      def unapply(d: Descriptor): Option[(Identifier, scala.List[TypeVarName], scala.List[(VariantConName, Descriptor)])] = d match {
        case c: Constructor => c.body match {
            case Variant(cases) => Some((c.id, c.params.toList, cases))
            case _              => None
          }
        case _ => None
      }
    }
  }

  object Enumeration {
    object Ctor {
      def unapply(d: Descriptor): Option[(Identifier, scala.List[EnumConName])] = d match {
        case c: Constructor => c.body match {
            case Enumeration(cases) => Some((c.id, cases))
            case _                  => None
          }
        case _ => None
      }
    }
  }

  /** Collects pf over every descriptor reachable from the roots, visiting each one once. */
  def collect[B](roots: Iterable[Descriptor])(pf: PartialFunction[Descriptor, B]): Seq[B] = {
    val seen = mutable.HashSet.empty[Descriptor]
    val out  = mutable.ArrayBuffer.empty[B]
    def go(d: Descriptor): scala.Unit =
      if (seen.add(d)) {
        pf.lift(d).foreach(out += _)
        d match {
          case ContractId(v)          => go(v)
          case List(v)                => go(v)
          case Optional(v)            => go(v)
          case TextMap(v)             => go(v)
          case GenMap(k, v)           => go(k); go(v)
          case c: Constructor         => go(c.body)
          case Application(c, args*)  => go(c); args.foreach(go)
          case Record(fields)         => fields.foreach(f => go(f._2))
          case Variant(cases)         => cases.foreach(c => go(c._2))
          case _                      => ()
        }
      }
    roots.foreach(go)
    out.toSeq
  }

  // Factories, called by generated code.
  def unit: Descriptor                                    = Unit
  def bool: Descriptor                                    = Bool
  def text: Descriptor                                    = Text
  def int64: Descriptor                                   = Int64
  def numeric(scale: Int): Descriptor                     = Numeric(scale)
  def timestamp: Descriptor                               = Timestamp
  def date: Descriptor                                    = Date
  def party: Descriptor                                   = Party
  def contractId(value: Descriptor): Descriptor           = ContractId(value)
  def list(value: Descriptor): Descriptor                 = List(value)
  def optional(value: Descriptor): Descriptor             = Optional(value)
  def textMap(value: Descriptor): Descriptor              = TextMap(value)
  def genMap(key: Descriptor, value: Descriptor): Descriptor = GenMap(key, value)
  def variable(name: TypeVarName): Descriptor             = Variable(name)
  @varargs def application(ctor: Constructor, args: Descriptor*): Descriptor = Application(ctor, args*)
  @varargs def record(fields: (FieldName, Descriptor)*): Descriptor          = Record(fields.toList)
  @varargs def variant(cases: (VariantConName, Descriptor)*): Descriptor     = Variant(cases.toList)
  @varargs def enumeration(cases: EnumConName*): Descriptor                  = Enumeration(cases.toList)

  def constructor(id: Identifier, params: Seq[TypeVarName], body: => Descriptor): Constructor =
    new Constructor(id, params, () => body)
  def constructor(id: Identifier, params: Array[TypeVarName], body: => Descriptor): Constructor =
    new Constructor(id, params.toSeq, () => body)
  def constructor(id: Identifier, body: => Descriptor): Constructor =
    new Constructor(id, Nil, () => body)
}
