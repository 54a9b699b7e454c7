/*
 * Checks that render imports a capitalised name from a lowercase package only when its simple name
 * is unique, and keeps clashing names qualified under `_root_`.
 */
package com.fenrinia.transcode.codegen.scala

import org.junit.Assert.assertEquals
import org.junit.Test

import scala.meta.*

class ImportFqnStatementsTest {
  // Two types named Foo stay qualified with _root_; Bar is imported.
  @Test def clashingSimpleNamesStayQualified(): Unit = {
    given Config = Config(dialects.Scala213)
    val source = "package p\nobject O { val x: a.b.Foo = ???; val y: c.d.Foo = ???; val z: a.b.Bar = ??? }".parse[Source].get
    assertEquals(
      """package p
        |
        |import _root_.a.b.Bar
        |
        |object O {
        |
        |  val x: _root_.a.b.Foo = ???
        |
        |  val y: _root_.c.d.Foo = ???
        |
        |  val z: Bar            = ???
        |}
        |""".stripMargin,
      render(source)
    )
  }
}
