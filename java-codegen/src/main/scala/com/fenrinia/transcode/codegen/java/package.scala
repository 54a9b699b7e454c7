package com.fenrinia.transcode.codegen.java

import scala.annotation.targetName
import scala.jdk.CollectionConverters.*

import com.fenrinia.transcode.codegen.canonicalPackageName
import com.fenrinia.transcode.schema.Identifier
import com.github.javaparser.ast.{CompilationUnit, ImportDeclaration, Modifier, Node, NodeList}
import com.github.javaparser.ast.`type`.{ClassOrInterfaceType, Type, TypeParameter, UnknownType}
import com.github.javaparser.ast.body.{ClassOrInterfaceDeclaration, EnumConstantDeclaration, Parameter, TypeDeclaration}
import com.github.javaparser.ast.expr.*
import com.github.javaparser.ast.stmt.{BlockStmt, ExpressionStmt, ReturnStmt, SwitchEntry}

val PF: Seq[Modifier.Keyword]  = Seq(Modifier.Keyword.PUBLIC, Modifier.Keyword.FINAL)
val PSF: Seq[Modifier.Keyword] = Seq(Modifier.Keyword.PUBLIC, Modifier.Keyword.STATIC, Modifier.Keyword.FINAL)

extension (id: Identifier)
  /**
   * A variant case's record "Shape.Circle" gives "Shape_Circle", the nested class mkVariant makes for it.
   */
  def toClassName: String = id.entityName.replace('.', '_')
  def toJavaFqn: String = s"${id.damlPackagePrefix}.${id.moduleName.toLowerCase}.${id.toClassName}"
  def toEffectiveJavaFqn(using ctx: Context): String = ctx.effectiveFqn(id.toJavaFqn)
  /**
   * `A.B:C` becomes `A_B__C`, so module dots and the entity separator stay distinguishable.
   */
  def toIdentifiersFieldName: String = id.qualifiedName.replace(":", "__").replace(".", "_")
  def toIdentifiersRef: Expression =
    Names.foldName[Expression](s"${id.damlPackagePrefix}.${Names.Identifiers}", NameExpr(_), FieldAccessExpr(_, _)) / id.toIdentifiersFieldName
  /**
   * Lowercased with hyphens turned into underscores, e.g. `My-Pkg` becomes `my_pkg`.
   */
  def damlPackagePrefix: String = canonicalPackageName(id).toLowerCase.replace("-", "_")

/**
 * An empty string stays empty.
 */
extension (name: String) def uncapitalize: String = name.take(1).toLowerCase() + name.drop(1)

// A JavaParser node has only one parent, so a node that already has one is cloned rather than moved.
private def own[N <: Node](node: N): N = if node.getParentNode.isPresent then node.clone.asInstanceOf[N] else node

/** A lambda of one parameter; body receives the parameter's name expression. */
def \(name: String, body: NameExpr => Expression): LambdaExpr = LambdaExpr(Parameter(UnknownType(), name), body(NameExpr(name)))
/** A lambda without parameters. */
def \(body: Expression): LambdaExpr = LambdaExpr(NodeList[Parameter](), own(body))

def call(scope: Expression, name: String, args: Expression*): MethodCallExpr =
  MethodCallExpr(own(scope), name, NodeList(args.map(own)*))

extension (scope: Expression)
  @targetName("callOn")
  def call(name: String, args: Expression*): MethodCallExpr = com.fenrinia.transcode.codegen.java.call(scope, name, args*)
  infix def /(name: String): FieldAccessExpr = FieldAccessExpr(own(scope), name)

def callApply(function: Expression, arg: Expression): MethodCallExpr = call(function, Names.apply, arg)

def NEW(tpe: ClassOrInterfaceType | String, args: Expression*): ObjectCreationExpr =
  val created = tpe match
    case name: String               => Names.typeOf(name)
    case tpe: ClassOrInterfaceType  => own(tpe)
  ObjectCreationExpr(null, created, NodeList(args.map(own)*))

/** A switch expression: each case maps its label to a value, and every other selector value gives default. */
def SWITCH(selector: Expression, cases: Seq[(Expression, Expression)], default: Expression): SwitchExpr =
  def entry(labels: Seq[Expression], value: Expression) =
    SwitchEntry(NodeList(labels*), SwitchEntry.Type.EXPRESSION, NodeList(ExpressionStmt(own(value)))).setDefault(labels.isEmpty)
  SwitchExpr(own(selector), NodeList((cases.map((label, value) => entry(Seq(label), value)) :+ entry(Nil, default))*))

extension [D <: TypeDeclaration[?]](declaration: D)
  /**
   * Adds the static fromDynamicValue, toDynamicValue and descriptor members. A generic type gets
   * static methods instead of fields for the first two, taking one converter per type parameter.
   */
  def addSchemaMethods(fromValue: Expression, toValue: Expression, descriptorType: Type, descriptor: Expression): D =
    val params = declaration match
      case c: ClassOrInterfaceDeclaration => c.getTypeParameters.asScala.map(_.getNameAsString).toList
      case _                              => Nil
    def self = Names.typeOf(declaration.getNameAsString, params.map(TypeParameter(_))*)
    def dv = Names.typeOf[com.fenrinia.transcode.schema.DynamicValue]()
    def member(name: String, tpe: Type, value: Expression, converter: Type => Type) =
      if params.isEmpty then declaration.addFieldWithInitializer(tpe, name, value, PSF*)
      else
        declaration
          .addMethod(name, Modifier.Keyword.PUBLIC, Modifier.Keyword.STATIC)
          .setTypeParameters(NodeList(params.map(TypeParameter(_))*))
          .setParameters(NodeList(params.map(p => Parameter(converter(TypeParameter(p)), Names.converter(p)))*))
          .setType(tpe)
          .setBody(BlockStmt(NodeList(ReturnStmt(value))))
    member(Names.fromDynamicValue, Names.function(dv, self), fromValue, Names.function(dv, _))
    member(Names.toDynamicValue, Names.function(self, dv), toValue, Names.function(_, dv))
    declaration.addFieldWithInitializer(descriptorType, Names.descriptor, descriptor, PSF*)
    declaration

/** A static field and the instance getter that returns it, as Template and Choice declare. */
def addFieldAndMethodWithInitializer(declaration: TypeDeclaration[?], name: String, tpe: Type, initializer: Expression): Unit =
  declaration.addFieldWithInitializer(tpe, name, initializer, PSF*)
  declaration
    .addMethod(Names.getterName(name), Modifier.Keyword.PUBLIC)
    .setType(tpe.clone)
    .setBody(BlockStmt(NodeList(ReturnStmt(NameExpr(name)))))

/**
 * Imports each capitalised name selected from an all-lowercase qualifier. Names that clash with
 * another such name or with a type or enum constant declared in the unit stay fully qualified.
 */
def importFqns(unit: CompilationUnit): CompilationUnit =
  def isPackage(qualifier: String) = qualifier.nonEmpty && !qualifier.exists(_.isUpper)
  def isImportable(qualifier: String, name: String) = isPackage(qualifier) && name.head.isUpper
  val types = unit.findAll(classOf[ClassOrInterfaceType]).asScala.collect {
    case t if t.getScope.isPresent && isImportable(t.getScope.get.getNameWithScope, t.getNameAsString) => t.getNameWithScope -> t
  }
  val terms = unit.findAll(classOf[FieldAccessExpr]).asScala.collect {
    case f if isImportable(f.getScope.toString, f.getNameAsString) => f.toString -> f
  }
  val fqns = (types ++ terms).map(_._1).distinct
  def simpleName(fqn: String) = fqn.split('.').last
  // An enum constant would obscure a type of the same simple name used as a qualifier.
  val declared = (unit.findAll(classOf[TypeDeclaration[?]]).asScala.map(_.getNameAsString) ++
    unit.findAll(classOf[EnumConstantDeclaration]).asScala.map(_.getNameAsString)).toSet
  val clashes = fqns.groupBy(simpleName).collect { case (name, group) if group.size > 1 => name }.toSet
  val imports = fqns.filterNot(fqn => declared(simpleName(fqn)) || clashes(simpleName(fqn))).toSet
  // Added directly, as CompilationUnit.addImport drops java.lang imports, which must still shadow
  // a same-package type of the same simple name.
  imports.toSeq.sorted.foreach(fqn => unit.getImports.add(ImportDeclaration(fqn, false, false)))
  types.foreach((fqn, t) => if imports(fqn) then t.removeScope())
  terms.foreach((fqn, f) => if imports(fqn) then f.replace(NameExpr(f.getName)))
  unit

def format(unit: CompilationUnit): String = unit.toString
