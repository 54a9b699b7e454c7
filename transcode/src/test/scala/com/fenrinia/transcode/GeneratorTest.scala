/*
 * Runs the sample DAR through the schema reader and Generator and checks the results. One test
 * takes apart the Descriptor tree of the sample's entities. The others drive Generator with
 * Listing, a visitor that writes one line per entity, and check how an unreadable file and an
 * unknown type fail.
 */
package com.fenrinia.transcode

import com.fenrinia.transcode.codegen.CodegenVisitor
import com.fenrinia.transcode.daml_lf.{Ast, LfSchemaProcessor}
import com.fenrinia.transcode.schema.*
import com.fenrinia.transcode.schema.Descriptor.{Application, Constructor, ContractId, Int64, Optional, Party, Record, Text, Variable, Variant}
import org.junit.Assert.*
import org.junit.Test

class GeneratorTest {
  /**
   * The path is built from the working directory's parent, under stubs/target, where the sample
   * DAR is expected to be.
   */
  private val sampleDar = os.pwd / os.up / "stubs" / "target" / "sample.dar"

  /** A caller's own visitor: writes one line per entity, naming its payload's fields. */
  private class Listing extends CodegenVisitor {
    type Context = StringBuilder
    def createContext(): StringBuilder = StringBuilder()
    def visit(schema: Schema): Result = sb => {
      // Identifier ordering compares package name, version and id before module and entity name,
      // so the lines come out in a fixed order.
      schema.entities.sortBy(_.templateId).foreach { t =>
        // Every payload here is expected to match Record.Ctor, and any other shape would fail with
        // a MatchError.
        val Record.Ctor(_, _, fields) = t.payload: @unchecked
        sb ++= s"${t.templateId.qualifiedName} ${fields.map(_._1).mkString(",")}\n"
      }
      Map(os.rel / "entities.txt" -> sb.toString)
    }
  }

  private def sampleSchema: Schema = {
    // The keys are package ids. packages(_) is Map.apply, which throws NoSuchElementException for
    // an id that is not in the DAR.
    val packages = DarDecoder.assertReadArchiveFromFile(sampleDar.toIO).all.toMap
    LfSchemaProcessor.process(packages.keys, packages(_), IdentifierFilter.AcceptAll, DescriptorVisitor).toOption.get
  }

  @Test def readsTheSampleIntoItsEntities(): Unit = {
    val schema = sampleSchema
    // Sorted by entity name, the three entities are Asset, Holding and Invoice.
    val Seq(asset, holding, _) = schema.entities.sortBy(_.templateId.entityName): @unchecked
    assertEquals(("Asset", false, "Holding"), (asset.templateId.entityName, asset.isInterface, asset.implements.head.entityName))
    assertEquals(Seq("Transfer", "Describe", "Archive"), asset.choices.map(_.name))
    assertEquals(Seq(true, false, true), asset.choices.map(_.consuming))
    // Transfer's result is a contract id of the Asset payload itself.
    assertEquals(ContractId(asset.payload), asset.choices.head.result)
    // The key is daml-prim's Tuple2 applied to Party and Text, paired with its parameter names a
    // and b.
    val Some(Constructor.Applied(keyId, keyArgs, _)) = asset.key: @unchecked
    assertEquals(("daml-prim", "DA.Types:Tuple2"), (keyId.packageName, keyId.qualifiedName))
    assertEquals(List("a" -> Party, "b" -> Text), keyArgs)
    assertTrue(holding.isInterface)
    assertEquals(Seq("Lock"), holding.choices.map(_.name))

    val Record.Ctor(_, Nil, fields) = asset.payload: @unchecked
    // The shape field is the one-parameter type Shape applied to Int64, while its own cases still
    // show Variable a.
    val Application(shape, Int64) = fields.toMap.apply("shape"): @unchecked
    val Variant.Ctor(_, List("a"), cases) = shape: @unchecked
    assertEquals(List("Dot" -> Descriptor.Unit, "Square" -> Variable("a")), cases.take(2))
    // Circle's named fields form an embedded record with the nested name Shape.Circle, so it is
    // not among the Record.Ctor values collected below.
    val Record.Embedded(circleId, circleFields) = cases(2)._2: @unchecked
    assertEquals("Shape.Circle", circleId.entityName)
    assertEquals(List("radius", "center"), circleFields.map(_._1))
    // The recursive Chain refers to itself, and collect visits each named type once.
    val Optional(chain) = fields.toMap.apply("history"): @unchecked
    val Record.Ctor(_, _, chainFields) = chain: @unchecked
    assertEquals(Optional(chain), chainFields.toMap.apply("next"))
    val records = Descriptor.collect(schema.payloads) { case Record.Ctor(id, _, _) => id.entityName }
    assertEquals(records.distinct, records)
    assertFalse(records.contains("Shape.Circle"))
  }

  @Test def generatesThroughACallersVisitorAndTheExplicitForm(): Unit = {
    // The output folder does not exist yet, and the test expects generate to write into it anyway.
    val out = os.temp.dir() / "missing"
    Generator.generate(Listing(), Seq(sampleDar), out)
    val expected = "Main:Asset issuer,owner,name,amount,color,shape,tags,history\nMain:Holding holder\nMain:Invoice payer\n"
    assertEquals(expected, os.read(out / "entities.txt"))

    // A non-empty folder is only warned about; only the accepted root's entities are read.
    val packages = DarDecoder.assertReadArchiveFromFile(sampleDar.toIO).all.toMap
    val onlyAsset: IdentifierFilter = _.entityName == "Asset"
    Generator.generate(Listing(), packages.keys, packages(_), onlyAsset, out)
    // Only Asset passes the filter, so only the first line of the listing remains.
    assertEquals(expected.linesIterator.next() + "\n", os.read(out / "entities.txt"))
  }

  @Test def failsOnAnUnreadableDarOrAnUnknownType(): Unit = {
    val notADar = os.temp("not a zip")
    val e = assertThrows(classOf[Exception], () => Generator.generate(Listing(), Seq(notADar), os.temp.dir()))
    assertTrue(e.getMessage, e.getMessage.startsWith(s"Dar $notADar can't be parsed."))

    // Module M declares the template T but no data type T, so building T's payload fails.
    // Generator reports that message after the prefix Can't decode dar.
    val pkg = Ast.Package("p", "1", List("M" -> Ast.Module(Nil, List("T" -> Ast.Template(None, Nil, Nil)), Nil)))
    val e2 = assertThrows(classOf[Exception], () => Generator.generate(Listing(), Seq("p"), Map("p" -> pkg), IdentifierFilter.AcceptAll, os.temp.dir()))
    assertEquals("Can't decode dar: unknown type M:T in package p", e2.getMessage)
  }
}
