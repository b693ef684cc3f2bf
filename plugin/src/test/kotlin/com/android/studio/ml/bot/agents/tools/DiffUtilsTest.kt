/*
 * Checks that a line diff counts added and removed lines and starts its text with a hunk header.
 */
package com.android.studio.ml.bot.agents.tools

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DiffUtilsTest {
  @Test
  fun `line diff of two texts counts added and removed lines`() {
    val diff = getDiff("a\nb\nc\nd", "a\nB\nc\nd\ne")
    // B replaces b and e is appended, so there are two added lines and one removed line.
    assertEquals(2, diff.plus)
    assertEquals(1, diff.minus)
    assertEquals(true, diff.diff.lines().first().startsWith("@@"), diff.diff)
    assertEquals(true, diff.diff.contains("- b") && diff.diff.contains("+ B") && diff.diff.contains("+ e"), diff.diff)
  }
}
