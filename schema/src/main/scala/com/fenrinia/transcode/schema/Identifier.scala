package com.fenrinia.transcode.schema

final case class Identifier(
    packageId: PackageId,
    packageName: PackageName,
    packageVersion: PackageVersion,
    moduleName: ModuleName,
    entityName: EntityName
) {
  /** "Mod.Sub:Entity" */
  def qualifiedName: String = s"$moduleName:$entityName"

  def withEntityName(name: EntityName): Identifier = copy(entityName = name)

  /** "Shape" with "Circle" gives "Shape.Circle", the name of a type nested in this one. */
  def withSuffixEntityName(name: EntityName): Identifier = copy(entityName = s"$entityName.$name")
}

object Identifier {
  given Ordering[Identifier] =
    Ordering.by(id => (id.packageName, id.packageVersion, id.packageId, id.moduleName, id.entityName))
}
