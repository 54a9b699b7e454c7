package com.fenrinia.transcode.schema

import scala.annotation.varargs
import scala.collection.mutable

final case class Choice[+T](name: ChoiceName, consuming: Boolean, argument: T, result: T)

final case class Template[+T](
    templateId: Identifier,
    payload: T,
    key: Option[T],
    isInterface: Boolean,
    implements: Seq[Identifier],
    choices: Seq[Choice[T]]
)

/** The templates and interfaces of a schema, each type given as a T. */
final case class Dictionary[+T](entities: Seq[Template[T]]) {
  /** Every payload, key, choice argument and choice result. */
  def payloads: Seq[T] =
    entities.flatMap(t => (t.payload +: t.key.toSeq) ++ t.choices.flatMap(c => Seq(c.argument, c.result)))
}

object Dictionary {
  def make[T](templates: Template[T]*): Dictionary[T] = Dictionary(templates)

  /** Builds a dictionary step by step: each call after addTemplate applies to the last template added. */
  final class Builder[T] {
    private val templates = mutable.ArrayBuffer.empty[Template[T]]

    private def update(f: Template[T] => Template[T]): Builder[T] = {
      templates(templates.size - 1) = f(templates.last)
      this
    }

    def addTemplate(id: Identifier, payload: T): Builder[T] = {
      templates += Template(id, payload, None, false, Seq.empty, Seq.empty)
      this
    }
    def asInterface(): Builder[T] = update(_.copy(isInterface = true))
    def withKey(key: T): Builder[T] = update(_.copy(key = Some(key)))
    @varargs def implementing(ids: Identifier*): Builder[T] = update(t => t.copy(implements = t.implements ++ ids))
    def withChoice(name: ChoiceName, consuming: Boolean, argument: T, result: T): Builder[T] =
      update(t => t.copy(choices = t.choices :+ Choice(name, consuming, argument, result)))
    def build(): Dictionary[T] = Dictionary(templates.toList)
  }
}
