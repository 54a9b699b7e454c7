package com.fenrinia.transcode.codegen.scala
import org.scalafmt.config.Newlines.{ NumBlanks, TopStatBlanks }
import org.scalafmt.config.{ Newlines, ScalafmtConfig }
import scala.meta.Dialect

object ScalafmtConf {
  def apply(dialect: Dialect): ScalafmtConfig =
    // Passing a new Newlines to copy replaces that whole section, so any newline setting from
    // defaultWithAlign that is not named here falls back to the Newlines constructor's own
    // default.
    ScalafmtConfig.defaultWithAlign
      .withDialect(dialect)
      .copy(
        maxColumn = 120,
        newlines  = Newlines(
          source                      = Newlines.unfold,
          topLevelStatementBlankLines = Seq(TopStatBlanks(minBreaks = 0, blanks = Some(NumBlanks(1)))),
          forceBeforeMultilineAssign  = Some(Newlines.ForceBeforeMultilineAssign.any),
          selectChains                = Some(Newlines.fold)
        )
      )
}
