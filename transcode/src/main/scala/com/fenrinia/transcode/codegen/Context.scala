package com.fenrinia.transcode.codegen

import com.fenrinia.transcode.schema.{Descriptor, Identifier, Schema}

/** The schema being generated; toFqn names a type in the target language (codegen.java and codegen.scala). */
class Context(val schema: Schema, toFqn: Identifier => String):
  import Descriptor.*

  /**
   * fqnOverrides is initialised after this point, so calling either lookup from an earlier
   * initializer sees null.
   */
  def hasFqnOverride(id: String): Boolean = fqnOverrides.contains(id)
  def effectiveFqn(id: String): String = fqnOverrides.getOrElse(id, id)

  /**
   * Collects the id of every Constructor across the payloads.
   */
  val allIds: Seq[Identifier] = Descriptor.collect(schema.payloads) { case Constructor(id, _*) => id }

  // Choices are nested under their template: maps the choice's flat FQN to the nested one
  private val fqnOverrides: Map[String, String] =
    (for
      template <- schema.entities
      choice <- template.choices
      originalFqn = toFqn(template.templateId.withEntityName(choice.name))
      newFqn = s"${toFqn(template.templateId)}.${choice.name}"
    yield originalFqn -> newFqn).toMap
