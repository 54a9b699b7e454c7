/*
 * Checks that the Gradle task, on a throwaway project with the plugin applied, writes Java sources
 * from the sample DAR into its destination, split into per-package folders.
 */
package com.fenrinia.transcode.codegen.java.gradle

import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.*
import org.junit.Test

class JavaCodegenTaskTest {
  @Test def writesJavaFromTheDarsIntoTheDestination(): Unit = {
    val project = ProjectBuilder.builder().withProjectDir(os.temp.dir().toIO).build()
    project.getPlugins.apply(classOf[JavaCodegenPlugin])
    val out = os.temp.dir() / "java"
    val task = project.getTasks
      .register("javaCodegen", classOf[JavaCodegenTask], (t: JavaCodegenTask) => {
        t.getDar().from((os.pwd / os.up / "stubs" / "target" / "sample.dar").toIO)
        t.getDestination().set(out.toIO)
      })
      .get()
    // Runs the task body directly, outside Gradle's task graph.
    task.action()
    assertTrue(os.exists(out / "daml" / "Daml.java"))
    assertTrue(os.exists(out / "sample_pkg" / "main" / "Asset.java"))
  }
}
