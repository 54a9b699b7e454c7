/*
 * Gradle task that turns its input file collection and output directory into os-lib paths and
 * passes them, with JavaCodegen, to Generator.generate.
 */
package com.fenrinia.transcode.codegen.java.gradle

import com.fenrinia.transcode.Generator
import com.fenrinia.transcode.codegen.java.JavaCodegen
import org.gradle.api.file.{ConfigurableFileCollection, DirectoryProperty}
import org.gradle.api.tasks.{InputFiles, OutputDirectory, TaskAction}
import org.gradle.api.DefaultTask

abstract class JavaCodegenTask extends DefaultTask {
  @InputFiles
  def getDar(): ConfigurableFileCollection

  @OutputDirectory
  def getDestination(): DirectoryProperty

  @TaskAction
  def action(): Unit = {
    // Copies the collection's file set into an array so it can become a Scala Seq of os.Path
    // values.
    val dar = Seq.from(getDar().getFiles.toArray(Array.empty[java.io.File])).map(f => os.Path(f))
    val output = os.Path(getDestination().getAsFile.get())
    Generator.generate(JavaCodegen, dar, output)
  }
}
