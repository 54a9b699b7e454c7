/*
 * Turns a schema Descriptor into scalameta trees for generated code: its Scala type, references to
 * converters from and to dynamic values, and an expression that rebuilds the descriptor. meta
 * picks a case by descriptor kind. Applied constructors use members reached through the type's
 * Scala name, and type variables use their own name. Built-in kinds pass through primitive, which
 * builds the type from a TypeInfo, then mkPrimitive, which points at ScalaConverters and
 * Descriptor members. Nested descriptors recurse through meta, and since each reference is a def,
 * every call rebuilds its subtrees.
 */
package com.fenrinia.transcode.codegen.scala

import com.fenrinia.transcode.codegen.TypeInfo
import com.fenrinia.transcode.schema.Descriptor

import scala.meta.*

trait Meta:
    def typeReference: Type
    def fromDVReference: Term
    def toDVReference: Term
    def descriptorReference: Term

object Meta:
    def meta(d: Descriptor)(implicit x: Context): Meta =
        d match
            // All four references walk varMap in its iteration order, so type arguments,
            // converters and descriptors line up. An empty map gives the bare member with no
            // application.
            case Descriptor.Constructor.Applied(id, varMap, _) =>
                new Meta:
                    def typeReference =
                        Names.typeOf(toEffectiveScalaFqn(id)) * varMap.map { case (_, descriptor) => meta(descriptor).typeReference }
                    def fromDVReference =
                        val base = Names.refOf(toEffectiveScalaFqn(id)) / Names.fromDynamicValue
                        if (varMap.isEmpty) base
                        else base(varMap.map { case (_, descriptor) => meta(descriptor).fromDVReference })

                    def toDVReference =
                        val base = Names.refOf(toEffectiveScalaFqn(id)) / Names.toDynamicValue
                        if (varMap.isEmpty) base
                        else base(varMap.map { case (_, descriptor) => meta(descriptor).toDVReference })

                    def descriptorReference =
                        val ctor = Names.refOf(toEffectiveScalaFqn(id)) / Names.getDescriptor
                        if (varMap.isEmpty) ctor
                        else
                            // The constructor's descriptor comes first, then one descriptor per
                            // type variable.
                            Names.Descriptor / Term.Name("application") apply (ctor +: varMap.map { case (_, descriptor) => meta(descriptor).descriptorReference })

                end new

            case Descriptor.Variable(name) =>
                // A type variable becomes its name as a type, and the converter terms are those
                // Names.fromConv and Names.toConv build from that name.
                new Meta:
                    def typeReference =
                        Type.Name(name)
                    def fromDVReference =
                        Names.fromConv(name)
                    def toDVReference =
                        Names.toConv(name)
                    def descriptorReference =
                        Names.Descriptor / Term.Name("variable") apply Lit.String(name)

            case Descriptor.List(value)               => primitive(d, TypeInfo.FQN("com.fenrinia.transcode.scala.List"), value)()
            case Descriptor.Optional(value)           => primitive(d, TypeInfo.FQN("com.fenrinia.transcode.scala.Optional"), value)()
            case Descriptor.TextMap(value)            => primitive(d, TypeInfo.FQN("com.fenrinia.transcode.scala.TextMap"), value)()
            case Descriptor.GenMap(key, value)        => primitive(d, TypeInfo.FQN("com.fenrinia.transcode.scala.GenMap"), key, value)()
            case Descriptor.Unit                      => primitive(d, TypeInfo.FQN("com.fenrinia.transcode.scala.Unit"))()
            case Descriptor.Bool                      => primitive(d, TypeInfo.FQN("com.fenrinia.transcode.scala.Bool"))()
            case Descriptor.Text                      => primitive(d, TypeInfo.FQN("com.fenrinia.transcode.scala.Text"))()
            case Descriptor.Int64                     => primitive(d, TypeInfo.FQN("com.fenrinia.transcode.scala.Int64"))()
            // Numeric has no nested descriptor, so its scale is passed as an extra literal term,
            // e.g. scale 10 adds Lit.Int(10) as the sole argument.
            case Descriptor.Numeric(scale)            => primitive(d, TypeInfo.FQN("com.fenrinia.transcode.scala.Numeric"))(Lit.Int(scale))
            case Descriptor.Timestamp                 => primitive(d, TypeInfo.FQN("com.fenrinia.transcode.scala.Timestamp"))()
            case Descriptor.Date                      => primitive(d, TypeInfo.FQN("com.fenrinia.transcode.scala.Date"))()
            case Descriptor.Party                     => primitive(d, TypeInfo.FQN("com.fenrinia.transcode.scala.Party"))()
            // The wildcard in this TypeInfo is filled by the nested type, so a value of type T
            // gives ContractId[T].
            case Descriptor.ContractId(value)         =>
                primitive(
                  d,
                  TypeInfo.Application(
                    TypeInfo.FQN("com.fenrinia.transcode.scala.ContractId"),
                    List(TypeInfo.Wild)
                  ),
                  value
                )()

    /**
     * args are nested descriptors whose types fill info. other holds extra terms placed after the
     * nested converter or descriptor arguments.
     */
    private def primitive(d: Descriptor, info: TypeInfo, args: Descriptor*)(other: Term*)(implicit
        x: Context
    ): Meta =
        val typeArgs = args.map(meta(_).typeReference)
        // The queue is shared with go, so each wildcard it meets takes the next type argument.
        val paramQ = collection.mutable.Queue.from(typeArgs)

        // Wildcards take the type arguments in order; any left over are applied to the result
        def go(tpe: TypeInfo): Type =
            tpe match
                case TypeInfo.FQN(name)                => Names.typeOf(name)
                case TypeInfo.Application(info, args) => Type.Apply(go(info), Type.ArgClause(args.map(go(_))))
                // If there are more wildcards than type arguments, the extra wildcards become
                // mkWildCard.
                case TypeInfo.Wild                     => if paramQ.isEmpty then mkWildCard else paramQ.dequeue()

        val result = go(info)

        // For List with element type T there is no wildcard, so T stays queued and is applied
        // here, giving List[T]. ContractId uses up T inside go, so nothing is added.
        mkPrimitive(
          d,
          if paramQ.isEmpty then result else Type.Apply(result, Type.ArgClause(paramQ.toList)),
          args*
        )(other*)

    private def mkPrimitive(d: Descriptor, tpe: Type, args: Descriptor*)(other: Term*)(implicit
        x: Context
    ): Meta =
        // Extra terms alone still force an application, which is how Numeric's scale reaches its
        // references.
        val noArgs = (args ++ other).isEmpty
        new Meta:
            def typeReference =
                tpe
            def fromDVReference =
                // The member name is "from" followed by the descriptor's name. Arguments are the
                // nested converters followed by the extra terms.
                val baseTerm = Names.ScalaConverters / Term.Name("from" + d.descriptorName)
                if (noArgs) baseTerm
                else baseTerm.apply(args.map(meta(_).fromDVReference) ++ other)
            def toDVReference =
                val baseTerm = Names.ScalaConverters / Term.Name("to" + d.descriptorName)
                if (noArgs) baseTerm
                else baseTerm.apply(args.map(meta(_).toDVReference) ++ other)
            def descriptorReference =
                // The Descriptor factory uses the uncapitalized descriptor name, with arguments in
                // the same order as the converter calls.
                val baseTerm = Names.Descriptor / Term.Name(uncapitalize(d.descriptorName))
                if (noArgs) baseTerm
                else baseTerm.apply(args.map(meta(_).descriptorReference) ++ other)
