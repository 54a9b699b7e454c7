/*
 * Runs the code generator over a sample archive, checks which files it writes, compiles them with
 * the Scala 3 compiler and loads the results by reflection. Loaded objects then round-trip sample
 * dynamic values, and the dictionary object's templates and choices are compared with fixed lists.
 * The same checks run once with the default generator and once with a Scala 3 dialect generator.
 * Each run also checks one source pattern: the call form `DynamicValue.variant(getValue)` for the
 * default, and extension syntax for Scala 3.
 */
package com.fenrinia.transcode.codegen.scala

import com.fenrinia.transcode.Generator
import com.fenrinia.transcode.scala.Generated
import com.fenrinia.transcode.schema.{Dictionary, DynamicValue as DV}
import org.junit.Assert.*
import org.junit.Test

import java.net.URLClassLoader
import scala.meta.dialects

class ScalaCodegenTest {

  // Generates from the sample, checks the files, compiles them with Scala 3 and loads them.
  private def generateAndLoad(codegen: ScalaCodegen): (Map[String, String], ClassLoader) = {
    val out = os.temp.dir()
    // The archive path is taken from the parent of the working directory, so the test must run
    // from the module directory with the stubs archive already built.
    Generator.generate(codegen, Seq(os.pwd / os.up / "stubs" / "target" / "sample.dar"), out / "src")
    val files = os.walk(out / "src").filter(os.isFile).map(f => f.relativeTo(out / "src").toString -> os.read(f)).toMap
    // Each expected path is an identifier's package and entity turned into directories, plus the
    // per-package `package` files and `daml/Daml`.
    assertEquals(
      Set("daml/Daml", "daml_prim/package", "daml_prim/da/types/Tuple2", "daml_prim/da/internal/template/Archive",
        "sample_pkg/package", "sample_pkg/main/Asset", "sample_pkg/main/Invoice", "sample_pkg/main/Holding", "sample_pkg/main/Color",
        "sample_pkg/main/Shape", "sample_pkg/main/Chain").map(_ + ".scala"),
      files.keySet
    )
    os.makeDir(out / "classes")
    // The generated sources compile against the test's own classpath, so they link to the same
    // runtime and schema classes the test uses.
    val reporter = dotty.tools.dotc.Main.process(
      (Seq("-classpath", System.getProperty("java.class.path"), "-d", (out / "classes").toString) ++
        os.walk(out / "src").filter(os.isFile).map(_.toString)).toArray
    )
    assertFalse("generated code does not compile", reporter.hasErrors)
    (files, new URLClassLoader(Array((out / "classes").toNIO.toUri.toURL), getClass.getClassLoader))
  }

  private def module(loader: ClassLoader, name: String): AnyRef =
    // A Scala object compiles to a class with a `$` suffix whose static `MODULE$` field holds the
    // instance, hence `get(null)`.
    loader.loadClass(name + "$").getField("MODULE$").get(null)

  private def checkRoundTrips(loader: ClassLoader): Unit = {
    // The Numeric text must already be in the form the generated writer prints, because equality
    // compares the stored string.
    val asset = DV.Record(
      DV.Party("alice"), DV.Party("bob"), DV.Text("gold"), DV.Numeric("1.5000000000"), DV.Enumeration(2),
      DV.Variant(2, DV.Record(DV.Int64(3), DV.List(Seq(DV.Int64(1), DV.Int64(2))))),
      DV.TextMap(Map("t" -> DV.Bool(true))),
      DV.Optional(Some(DV.Record(DV.Date(5), DV.Timestamp(7), DV.Optional(None))))
    )
    // Choice classes are nested in their template's companion.
    Seq("Asset$Transfer", "Asset$Describe", "Asset$Archive", "Invoice$Cancel", "Holding$Lock").foreach(c => loader.loadClass("sample_pkg.main." + c))
    // Each template's Archive is its own nested class, though the module holds two templates.
    for (archive <- Seq("sample_pkg.main.Asset$Archive", "sample_pkg.main.Invoice$Archive")) {
      val choice = module(loader, archive).asInstanceOf[Generated[AnyRef]]
      // An Archive choice has no fields, so it reads from an empty record and writes one back.
      assertEquals(archive, choice.fromDynamicValue(DV.Record()).getClass.getName)
      assertEquals(DV.Record(), choice.toDynamicValue(choice.fromDynamicValue(DV.Record())))
    }
    val generated = module(loader, "sample_pkg.main.Asset").asInstanceOf[Generated[AnyRef]]
    val value = generated.fromDynamicValue(asset)
    assertEquals("sample_pkg.main.Asset", value.getClass.getName)
    assertEquals(asset, generated.toDynamicValue(value))

    // Shape[a] takes one converter per type parameter: identity keeps the payloads dynamic.
    val shape = module(loader, "sample_pkg.main.Shape")
    // Methods are found by name alone, since the generic methods' exact parameter types are
    // erased.
    def method(name: String) = shape.getClass.getMethods.find(_.getName == name).get
    val (from, to) = (method("fromDynamicValue"), method("toDynamicValue"))
    for (dv <- Seq(DV.Variant(0, DV.Unit), DV.Variant(1, DV.Text("x")), DV.Variant(2, DV.Record(DV.Int64(1), DV.List(Nil))))) {
      // The identity function is passed as the converter for Shape's single type parameter.
      val v = from.invoke(shape, identity[DV], dv)
      assertEquals(dv, to.invoke(shape, identity[DV], v))
    }

    val dictionary = module(loader, "daml.Daml").getClass.getMethod("entities")
      .invoke(module(loader, "daml.Daml")).asInstanceOf[Dictionary[Generated[?]]]
    // The lists fix both the template order and each template's choice order, so any change in
    // generation order fails here.
    assertEquals(
      Seq("Asset" -> Seq("Transfer", "Describe", "Archive"), "Holding" -> Seq("Lock"), "Invoice" -> Seq("Cancel", "Archive")),
      dictionary.entities.map(t => t.templateId.entityName -> t.choices.map(_.name))
    )
    // Only Holding is an interface.
    assertEquals(Seq(false, true, false), dictionary.entities.map(_.isInterface))
  }

  @Test def scala213(): Unit = {
    val (files, loader) = generateAndLoad(ScalaCodegen)
    assert(files("sample_pkg/main/Shape.scala").contains("DynamicValue.variant(getValue) match"))
    checkRoundTrips(loader)
  }

  @Test def scala3(): Unit = {
    val (files, loader) = generateAndLoad(new ScalaCodegen(Config(dialects.Scala3)))
    // With a Scala 3 dialect the renderer rewrites `DynamicValue.variant(getValue)` into extension
    // syntax.
    assert(files("sample_pkg/main/Shape.scala").contains("getValue.variant match"))
    assert(files("sample_pkg/main/Color.scala").contains("getValue.enumeration match"))
    checkRoundTrips(loader)
  }
}
