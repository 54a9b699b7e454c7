/*
 * Reads DAR archives into package signatures, runs a code generator over them and writes the
 * generated files under an output directory. The file-based generate overloads decode the inputs
 * first. The others take root package ids, a signature lookup and a filter. All of them lead to
 * process, which prepares the directory, gets a map of relative paths to text from
 * generateContents and writes each entry. generateContents handles two generator kinds: a visitor
 * whose result is applied to a context, or a Codegen given a schema built with DescriptorVisitor.
 */
package com.fenrinia.transcode

import com.fenrinia.transcode.codegen.{Codegen, CodegenVisitor}
import com.fenrinia.transcode.daml_lf.Ast.PackageSignature
import com.fenrinia.transcode.daml_lf.LfSchemaProcessor
import com.fenrinia.transcode.daml_lf.Ref.PackageId
import com.fenrinia.transcode.daml_lf.Util.toSignature
import com.fenrinia.transcode.schema.{DescriptorVisitor, IdentifierFilter}
import com.typesafe.scalalogging.LazyLogging
import os.{Path, RelPath}

import scala.util.Try

object Generator extends LazyLogging {
  def generate(generator: CodegenVisitor, input: Seq[os.Path], output: os.Path): Unit = {
    val packages = parsePackageSignatures(input)
    // Every decoded package becomes a root and all identifiers are accepted; the map lookup throws
    // for any package id it lacks.
    generate(generator, packages.keys, packages(_), IdentifierFilter.AcceptAll, output)
  }

  def generate(
      generator: CodegenVisitor,
      rootPackages: IterableOnce[PackageId],
      getPackageSignature: PackageId => PackageSignature,
      filter: IdentifierFilter,
      output: os.Path
  ): Unit = process(generator, rootPackages, getPackageSignature, filter, output)

  def generate(generator: Codegen, input: Seq[Path], output: Path): Unit = {
    val packages = parsePackageSignatures(input)
    generate(generator, packages.keys, packages(_), IdentifierFilter.AcceptAll, output)
  }

  def generate(
      generator: Codegen,
      rootPackages: IterableOnce[PackageId],
      getPackageSignature: PackageId => PackageSignature,
      filter: IdentifierFilter,
      output: Path
  ): Unit = process(generator, rootPackages, getPackageSignature, filter, output)

  private def process(
      generator: CodegenVisitor | Codegen,
      rootPackages: IterableOnce[PackageId],
      getPackageSignature: PackageId => PackageSignature,
      filter: IdentifierFilter,
      output: os.Path
  ): Unit = {
    logger.info("Processing the packages")
    // Listing a missing directory fails, and Try turns that into an empty result, so only an
    // existing non-empty directory warns. Existing files are kept, and os.write.over replaces only
    // the ones with the same path.
    if (Try(os.list.stream(output).headOption).toOption.flatten.nonEmpty)
      logger.warn("Warning! Output directory is not empty!")
    os.makeDir.all(output)

    val files = generateContents(generator, rootPackages, getPackageSignature, filter)

    logger.info("Writing {} files into {}", files.size, output)
    for ((file, text) <- files) {
      os.write.over(output / file, text, createFolders = true)
    }

    logger.info("Done")
  }

  private def generateContents(
      generator: CodegenVisitor | Codegen,
      rootPackages: IterableOnce[PackageId],
      getPackageSignature: PackageId => PackageSignature,
      filter: IdentifierFilter
  ): Map[RelPath, String] =
    generator match {
      case generator: CodegenVisitor @unchecked =>
        // Lazy, so the context is created only once processing has succeeded; a decode failure
        // throws before ctx is forced.
        lazy val ctx = generator.createContext()
        LfSchemaProcessor
          .process(rootPackages, getPackageSignature, filter, generator)
          .fold(message => throw Exception("Can't decode dar: " + message), { f => f(ctx) })
      case generator: Codegen @unchecked =>
        val schema = LfSchemaProcessor
          .process(rootPackages, getPackageSignature, filter, DescriptorVisitor)
          .fold(message => throw Exception("Can't decode dar: " + message), identity)
        generator.generate(schema)
    }

  private def parsePackageSignatures(input: Seq[os.Path]) = {
    logger.info("Processing {} dars", input.size)
    input.view
      .map { file =>
        logger.info("Reading the archive {}", file)
        try {
          DarDecoder.assertReadArchiveFromFile(file.toIO)
        } catch {
          case ex: Throwable => throw Exception(s"Dar $file can't be parsed. " + ex.getMessage, ex)
        }
      }
      .flatMap(_.all)
      .map { case (s, gp) =>
        logger.info("Parsing the signatures of {}", s)
        s -> toSignature(gp)
      }
      .toMap
  }
}
