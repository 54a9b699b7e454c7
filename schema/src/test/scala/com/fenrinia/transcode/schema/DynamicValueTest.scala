/*
 * Checks that DynamicValue records, variants and enumerations read back the parts they were built
 * from, and that reading a value of the wrong shape throws IllegalArgumentException.
 */
package com.fenrinia.transcode.schema

import org.junit.Assert.*
import org.junit.Test

class DynamicValueTest {
  @Test def recordsVariantsAndEnumerationsReadBackAsBuilt(): Unit = {
    val record = DynamicValue.Record(DynamicValue.Text("a"), DynamicValue.Int64(2))
    assertEquals(("a", 2L), DynamicValue.withRecordIterator(record, 2, it => (DynamicValue.text(it.next()), DynamicValue.int64(it.next()))))
    // Asking for three fields of a two-field record fails, with a message giving both counts.
    val arity = assertThrows(classOf[IllegalArgumentException], () => DynamicValue.withRecordIterator(record, 3, identity))
    assertEquals("Expected a record of 3 fields, got 2", arity.getMessage)
    assertEquals(record, DynamicValue.Record(Array[AnyRef](DynamicValue.Text("a"), DynamicValue.Int64(2))))

    val variant = DynamicValue.Variant(1, record)
    assertEquals((1, record), variant.variant)
    assertEquals((DynamicValue.variantIx(variant), DynamicValue.variantValue(variant)), DynamicValue.variant(variant))
    assertEquals(2, DynamicValue.Enumeration(2).enumeration)
    // A variant is not an enumeration, so enumeration rejects it.
    assertThrows(classOf[IllegalArgumentException], () => DynamicValue.enumeration(variant))
  }
}
