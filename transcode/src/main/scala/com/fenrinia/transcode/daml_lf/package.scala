package com.fenrinia.transcode.daml_lf

// The names this project reads packages through, joined to the language library's own.
export com.fenrinia.daml.lf.data.Ref
export com.fenrinia.daml.lf.language.{Ast, Util}
