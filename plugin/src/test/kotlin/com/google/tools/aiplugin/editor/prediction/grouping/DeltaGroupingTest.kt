/*
 * Checks how character deltas from the line differ are grouped. A whole edit script is split into
 * an identical-transformation group and a pure-addition group. Each grouping rule is also tried on
 * hand-built delta lists, with and without a second argument.
 */
package com.google.tools.aiplugin.editor.prediction.grouping

import com.google.tools.aiplugin.editor.prediction.Delta
import com.google.tools.aiplugin.editor.prediction.Differ
import com.google.tools.aiplugin.editor.prediction.LineAction
import com.google.tools.aiplugin.editor.prediction.LineEdit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class DeltaGroupingTest {
  /**
   * single() requires the two texts to differ by exactly one line action.
   */
  private fun edit(line: Int, before: String, after: String) = LineEdit(line, Differ.calculateLineActions(before, after).single())

  /**
   * A line edit may yield several deltas, so they are flattened into one list in edit order.
   */
  private fun metadata(vararg edits: LineEdit) = edits.flatMap { DeltaWithMetadata.computeFor(it) }

  @Test
  fun `grouped changes of an edit`() {
    val groups = Differ.bestEditScript(
      "val a = getFoo()\nval b = getBar()\nval c = getBaz()\n",
      "val a = foo()\nval b = bar()\nval c = baz()\nval d = 1\nval e = 2\n",
    ).toGroupedChanges()
    assertEquals(listOf(IdenticalTransformation, PureAdditionLine), groups.map { it.justification })
    // Each line drops get and lowercases the next letter at character 8, after "val a = ", so the
    // three deltas share one pattern.
    assertEquals(listOf(Delta(8, "getF", "f"), Delta(8, "getB", "b"), Delta(8, "getB", "b")), groups[0].deltas.map { it.delta })
    // The two added lines both carry line number 4.
    assertEquals(listOf(4, 4), groups[1].deltas.map { it.lineNumber })
  }

  @Test
  fun `identical transformation groups deltas that follow one pattern within the line span`() {
    val deltas = metadata(edit(1, "x = mFoo\n", "x = foo\n"), edit(2, "y = mBar\n", "y = bar\n"),
      edit(3, "z = mBaz\n", "z = zap\n"), edit(4, "w = mQux\n", "w = qux\n"))
    // The mBaz to zap delta breaks the pattern, so only the first two deltas group and the mQux
    // delta after it is left out.
    assertEquals(2, IdenticalTransformation.tryGroup(deltas)?.deltas?.size)
    // Given 2, the position of the mBaz delta, no group is found.
    assertNull(IdenticalTransformation.tryGroup(deltas, 2))
    val far = metadata(edit(1, "x = mFoo\n", "x = foo\n"), edit(2, "y = mBar\n", "y = bar\n"), edit(11, "v = mQux\n", "v = qux\n"))
    // The mQux line is ten lines away from the others, so again only the first two deltas group.
    assertEquals(2, IdenticalTransformation.tryGroup(far)?.deltas?.size)
  }

  @Test
  fun `pure addition lines group only whole lines added at one place`() {
    val deltas = metadata(LineEdit(3, LineAction.Add("a\n")), LineEdit(3, LineAction.Add("b\n")),
      LineEdit(5, LineAction.Add("c\n")), LineEdit(5, LineAction.Edit("", "d", listOf(Delta(0, "", "d")))),
      LineEdit(5, LineAction.Edit("e", "ef", listOf(Delta(1, "", "f")))))
    assertEquals(2, PureAdditionLine.tryGroup(deltas)?.deltas?.size)
    assertEquals(2, PureAdditionLine.tryGroup(deltas, 2)?.deltas?.size)
    // Position 4 holds the edit that appends f to e, which adds text inside a line, so nothing
    // groups.
    assertNull(PureAdditionLine.tryGroup(deltas, 4))
  }
}
