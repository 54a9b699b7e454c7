// Stand-in for the contract language's own library (not served here): only what this project calls.
// Its .dalf entries hold one package each as JSON (see stubs/README.md), not the language's binary form.
package com.fenrinia.daml.lf.archive

import com.fenrinia.daml.lf.data.Ref.PackageId
import com.fenrinia.daml.lf.language.Ast
import com.fenrinia.daml.lf.language.Ast.*

import java.io.File
import java.util.jar.JarFile
import scala.jdk.CollectionConverters.*
import scala.util.Using

/** The packages of a DAR: the main one first, then its dependencies. */
final case class Dar[A](main: A, dependencies: List[A]) {
  def all: List[A] = main :: dependencies
}

/** Reads a DAR, a zip whose manifest names the main package's entry in Main-Dalf, decoding each .dalf entry. */
class GenDarReader[A](decode: Array[Byte] => A) {
  def assertReadArchiveFromFile(file: File): Dar[A] =
    Using.resource(new JarFile(file)) { jar =>
      val mainName = Option(jar.getManifest)
        .flatMap(m => Option(m.getMainAttributes.getValue("Main-Dalf")))
        .getOrElse(throw new IllegalArgumentException("the manifest names no Main-Dalf"))
      val names = jar.entries.asScala.map(_.getName).filter(_.endsWith(".dalf")).toList.sorted
      if (!names.contains(mainName)) throw new IllegalArgumentException(s"no entry $mainName")
      def read(name: String) = decode(jar.getInputStream(jar.getEntry(name)).readAllBytes())
      Dar(read(mainName), names.filterNot(_ == mainName).map(read))
    }
}

object DarDecoder extends GenDarReader[(PackageId, Ast.Package)](bytes => PackageJson.decode(ujson.read(bytes)))

private object PackageJson {
  def decode(js: ujson.Value): (PackageId, Package) = {
    val self = js("id").str
    def tpe(t: ujson.Value): Type = t match {
      case ujson.Str(name) => Type.Builtin(name, Nil)
      case obj: ujson.Obj =>
        val fields = obj.value
        if (fields.contains("con")) {
          val ref = fields("con").str
          val at  = ref.lastIndexOf(':')
          val pkg = fields.get("package").fold(self)(_.str)
          Type.Con(pkg, ref.take(at), ref.drop(at + 1), fields.get("args").fold(Nil)(_.arr.map(tpe).toList))
        } else if (fields.contains("var")) Type.Var(fields("var").str)
        else if (fields.contains("Numeric")) Type.Numeric(fields("Numeric").num.toInt)
        else {
          val (name, args) = fields.head
          Type.Builtin(name, args match {
            case ujson.Arr(items) => items.map(tpe).toList
            case one              => List(tpe(one))
          })
        }
      case other => throw new IllegalArgumentException(s"not a type: $other")
    }
    def fields(js: ujson.Value) = js.obj.toList.map((name, t) => name -> tpe(t))
    def choices(js: ujson.Value) = js.obj.get("choices").fold(Nil)(_.arr.map { c =>
      Choice(c("name").str, c("consuming").bool, tpe(c("argument")), tpe(c("result")))
    }.toList)
    def entries[B](js: ujson.Value, key: String)(f: ujson.Value => B) =
      js.obj.get(key).fold(Nil)(_.obj.toList.map((name, v) => name -> f(v)))

    def dataType(js: ujson.Value): DataType = {
      val params = js.obj.get("params").fold(Nil)(_.arr.map(_.str).toList)
      val cons =
        if (js.obj.contains("record")) DataCons.Record(fields(js("record")))
        else if (js.obj.contains("variant")) DataCons.Variant(fields(js("variant")))
        else DataCons.Enum(js("enum").arr.map(_.str).toList)
      DataType(params, cons)
    }
    def template(js: ujson.Value) = Template(
      js.obj.get("key").map(tpe),
      choices(js),
      js.obj.get("implements").fold(Nil)(_.arr.map(i => tpe(i).asInstanceOf[Type.Con]).toList)
    )
    val modules = entries(js, "modules") { m =>
      Module(entries(m, "data")(dataType), entries(m, "templates")(template), entries(m, "interfaces")(i => Interface(choices(i))))
    }
    self -> Package(js("name").str, js("version").str, modules)
  }
}
