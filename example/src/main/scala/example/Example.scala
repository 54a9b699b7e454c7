package example

import com.fenrinia.transcode.Generator
import com.fenrinia.transcode.codegen.java.JavaCodegen
import com.fenrinia.transcode.codegen.scala.ScalaCodegen

/** Writes Java and Scala sources for a DAR into two folders of `out`. */
@main def generateSources(dar: String, out: String): Unit = {
  val output = os.Path(out, os.pwd)
  Generator.generate(JavaCodegen, Seq(os.Path(dar, os.pwd)), output / "java")
  Generator.generate(ScalaCodegen, Seq(os.Path(dar, os.pwd)), output / "scala")
  println(s"Java sources are in ${output / "java"}, Scala sources in ${output / "scala"}")
}
