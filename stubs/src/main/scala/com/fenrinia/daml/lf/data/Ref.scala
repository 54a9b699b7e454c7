// Stand-in for the contract language's own library (not served here): only what this project calls.
package com.fenrinia.daml.lf.data

object Ref {
  /** A package's id, the key under which other packages refer to it. */
  type PackageId = String
}
