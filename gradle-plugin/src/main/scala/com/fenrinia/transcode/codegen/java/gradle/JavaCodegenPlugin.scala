/*
 * Gradle plugin class whose apply accepts any target and does nothing.
 */
package com.fenrinia.transcode.codegen.java.gradle

import org.gradle.api.Plugin

class JavaCodegenPlugin extends Plugin[Any] {
  override def apply(target: Any): Unit = ()
}
