package com.fenrinia.transcode.codegen.java

import com.fenrinia.transcode.schema.{Descriptor, Identifier, Schema}

class Context(val schema: Schema):
  import Descriptor.*

  /**
   * fqnOverrides is initialised after this point, so calling either lookup from an earlier
   * initializer sees null.
   */
  def hasFqnOverride(fqn: String): Boolean = fqnOverrides.contains(fqn)
  def effectiveFqn(fqn: String): String = fqnOverrides.getOrElse(fqn, fqn)

  /**
   * Collects the id of every Constructor across the payloads.
   */
  val allIds: Seq[Identifier] = Descriptor.collect(schema.payloads) { case Constructor(id, _*) => id }

  // Choice argument records are nested classes of their template: maps the choice's flat FQN to the nested one
  private val fqnOverrides: Map[String, String] =
    (for
      template <- schema.entities
      choice <- template.choices
      originalFqn = toJavaFqn(template.templateId.withEntityName(choice.name))
      newFqn = s"${toJavaFqn(template.templateId)}.${choice.name}"
    yield originalFqn -> newFqn).toMap
