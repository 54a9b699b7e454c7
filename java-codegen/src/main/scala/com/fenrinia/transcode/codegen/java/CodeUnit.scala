/*
 * Represents a generated Java type as JavaParser nodes and builds accesses to its toDynamicValue,
 * fromDynamicValue and descriptor members.
 */
package com.fenrinia.transcode.codegen.java

import com.github.javaparser.ast.`type`.Type
import com.github.javaparser.ast.body.TypeDeclaration
import com.github.javaparser.ast.expr.{Expression, FieldAccessExpr, TypeExpr}

trait CodeUnit:
  def typeDefinition: TypeDeclaration[_] = new com.github.javaparser.ast.body.RecordDeclaration()
  def typeReference: Type = new com.github.javaparser.ast.`type`.UnknownType()

  def toDVReference: Expression = ref("toDynamicValue")
  def fromDVReference: Expression = ref("fromDynamicValue")
  def descriptorReference: Expression = ref("descriptor")

  /**
   * Clones the type so each access expression holds its own node rather than sharing one.
   */
  private def ref(name: String) = FieldAccessExpr(TypeExpr(typeReference.clone), name)
