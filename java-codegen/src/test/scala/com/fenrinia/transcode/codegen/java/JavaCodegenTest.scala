/*
 * Generates Java from the sample DAR once, when the object is first used, then compiles it and
 * loads the classes reflectively. The tests check which files are produced, what the ENTITIES
 * dictionary exposes, and that decoding and re-encoding dynamic values gives them back unchanged.
 * Generic classes are reached through static methods that take converters, and non-generic ones
 * through static fields.
 */
package com.fenrinia.transcode.codegen.java

import java.net.URLClassLoader
import java.util.function.Function
import javax.tools.ToolProvider

import org.junit.Assert.*
import org.junit.Test

import com.fenrinia.transcode.Generator
import com.fenrinia.transcode.java.{Choice, Generated, JavaConverters}
import com.fenrinia.transcode.schema.{Dictionary, DynamicValue as DV}

object JavaCodegenTest {
  val out: os.Path = os.temp.dir()
  Generator.generate(JavaCodegen, Seq(os.pwd / os.up / "stubs" / "target" / "sample.dar"), out / "src")

  /**
   * Lazy, so javac runs only when a test first needs a class. It compiles against the test's own
   * classpath and fails the test on a non-zero exit code. The loader's parent is the test loader,
   * so runtime types such as Dictionary are shared with the test.
   */
  lazy val loader: ClassLoader = {
    val sources = os.walk(out / "src").filter(_.ext == "java").map(_.toString)
    val args = Seq("-d", (out / "classes").toString, "-cp", System.getProperty("java.class.path")) ++ sources
    assertEquals(0, ToolProvider.getSystemJavaCompiler.run(null, null, null, args*))
    URLClassLoader(Array((out / "classes").toNIO.toUri.toURL), getClass.getClassLoader)
  }

  /**
   * With no converters this reads a static field, as on a non-generic type. Otherwise it invokes
   * the static method that takes one Function per converter, as on a generic type.
   */
  def static[A, B](cls: String, member: String, convs: AnyRef*): Function[A, B] = {
    val c = loader.loadClass(cls)
    val f = if convs.isEmpty then c.getField(member).get(null) else c.getMethod(member, convs.map(_ => classOf[Function[?, ?]])*).invoke(null, convs*)
    f.asInstanceOf[Function[A, B]]
  }

  /**
   * Checks that encoding the decoded value gives back dv, and that a second decode and encode pass
   * is just as stable. Returns the decoded Java object.
   */
  def roundTrip(dv: DV, from: Function[DV, AnyRef], to: Function[AnyRef, DV]): AnyRef = {
    val value = from(dv)
    assertEquals(dv, to(value))
    assertEquals(dv, to(from(to(value))))
    value
  }
}

class JavaCodegenTest {
  import JavaCodegenTest.*

  @Test def generatesCompilableJavaThatRoundTrips(): Unit = {
    val files = os.walk(out / "src").filter(os.isFile).map(_.relativeTo(out / "src").toString).toSet
    assertEquals(
      Set("Identifiers", "main/Asset", "main/Color", "main/Shape", "main/Chain", "main/Holding", "main/Invoice").map(f => s"sample_pkg/$f.java") ++
        Set("Identifiers", "da/types/Tuple2", "da/internal/template/Archive").map(f => s"daml_prim/$f.java") + "daml/Daml.java",
      files
    )

    val entities = loader.loadClass("daml.Daml").getField("ENTITIES").get(null).asInstanceOf[Dictionary[Generated[AnyRef]]].entities
    assertEquals(Seq("Asset", "Holding", "Invoice"), entities.map(_.templateId.entityName))
    // The pattern cannot fail, because the assertion above has already fixed the list at three
    // entities.
    val Seq(asset, holding, _) = entities: @unchecked
    assertEquals((false, Seq("Holding"), Seq("Archive", "Describe", "Transfer")), (asset.isInterface, asset.implements.map(_.entityName), asset.choices.map(_.name)))
    assertEquals((true, None, Seq("Lock")), (holding.isInterface, holding.key, holding.choices.map(_.name)))

    val shape = DV.Variant(2, DV.Record(DV.Int64(3), DV.List(Seq(DV.Int64(1), DV.Int64(2)))))
    // A timestamp of -1 puts the value one microsecond before the epoch, so the sub-second
    // arithmetic also runs on negative input.
    val chain = DV.Record(DV.Date(19000), DV.Timestamp(-1), DV.Optional(None))
    val payload = DV.Record(
      DV.Party("alice"), DV.Party("bob"), DV.Text("gold"), DV.Numeric("1.5000000000"), DV.Enumeration(1), shape,
      DV.TextMap(Map("t" -> DV.Bool(true))), DV.Optional(Some(chain))
    )
    assertEquals("sample_pkg.main.Asset", roundTrip(payload, asset.payload.fromDynamicValue, asset.payload.toDynamicValue).getClass.getName)

    val key = asset.key.get
    assertEquals("daml_prim.da.types.Tuple2", roundTrip(DV.Record(DV.Party("alice"), DV.Text("k")), key.fromDynamicValue, key.toDynamicValue).getClass.getName)

    val transfer = asset.choices.find(_.name == "Transfer").get.argument
    val choice = roundTrip(DV.Record(DV.Party("carol")), transfer.fromDynamicValue, transfer.toDynamicValue).asInstanceOf[Choice[?, ?]]
    assertEquals(("sample_pkg.main.Asset$Transfer", "Transfer", asset.templateId), (choice.getClass.getName, choice.getChoiceName, choice.getTemplateId))

    // Shape takes one type parameter, so its static methods need a converter for it. The Int64
    // converters set it to Long.
    val from = static[DV, AnyRef]("sample_pkg.main.Shape", "fromDynamicValue", JavaConverters.fromInt64)
    val to = static[AnyRef, DV]("sample_pkg.main.Shape", "toDynamicValue", JavaConverters.toInt64)
    for (dv <- Seq(DV.Variant(0, DV.Unit), DV.Variant(1, DV.Int64(7)), shape)) roundTrip(dv, from, to)
  }

  /**
   * Index 3 is past the known cases for both the enum and the variant, so each decoder must throw
   * IllegalArgumentException with this exact message.
   */
  @Test def decodersRejectUnknownCases(): Unit = {
    val color = static[DV, AnyRef]("sample_pkg.main.Color", "fromDynamicValue")
    val shape = static[DV, AnyRef]("sample_pkg.main.Shape", "fromDynamicValue", JavaConverters.fromInt64)
    for ((from, dv) <- Seq(color -> DV.Enumeration(3), shape -> DV.Variant(3, DV.Unit)))
      assertEquals("Unexpected case", assertThrows(classOf[IllegalArgumentException], () => from(dv)).getMessage)
  }
}
