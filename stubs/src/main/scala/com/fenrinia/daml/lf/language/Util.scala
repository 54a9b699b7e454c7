// Stand-in for the contract language's own library (not served here): only what this project calls.
package com.fenrinia.daml.lf.language

object Util {
  def toSignature(pkg: Ast.Package): Ast.PackageSignature = pkg
}
