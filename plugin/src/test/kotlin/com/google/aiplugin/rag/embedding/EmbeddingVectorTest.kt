/*
 * Checks vector math on (3, 4), whose length is 5. Normalizing gives (0.6, 0.8), and the cosine is
 * 1 with the parallel (6, 8) and 0 with (-4, 3), since 3·-4 + 4·3 = 0. Its dot with itself is 25.
 * The test also checks a byte round trip, content equality through wrapped, and that vectors of
 * unequal length cannot be dotted.
 */
package com.google.aiplugin.rag.embedding

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class EmbeddingVectorTest {
  @Test
  fun `vectors compare by cosine, normalize to unit length, survive bytes, and wrap for content equality`() {
    val a = EmbeddingVector(listOf(3f, 4f))
    assertEquals(listOf(0.6f, 0.8f), a.normalize().toTypedArray().toList())
    assertEquals(1f, a.cos(EmbeddingVector(listOf(6f, 8f))), 1e-6f)
    assertEquals(0f, a.cos(EmbeddingVector(listOf(-4f, 3f))), 1e-6f)
    assertEquals(25f, a dot a)
    val back = EmbeddingVector.fromByteArray(a.toByteArray())
    assertEquals(a.wrapped(), back.wrapped())
    assertNotEquals(a.wrapped(), EmbeddingVector(listOf(3f, 5f)).wrapped())
    assertThrows<IllegalArgumentException> { a dot EmbeddingVector(listOf(1f)) }
  }
}
