/*
 * Exposes the DAR reader that decodes archives into package id and AST pairs.
 */
package com.fenrinia

import com.fenrinia.daml.lf.archive
import com.fenrinia.daml.lf.data.Ref.PackageId
import com.fenrinia.daml.lf.language.Ast

package object transcode {
  val DarDecoder: archive.GenDarReader[(PackageId, Ast.Package)] =
    archive.DarDecoder
}
