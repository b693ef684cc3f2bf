/*
 * Checks which controls the control creator requests for an edit script. It uses a proxy factory
 * that logs each create call by name and hands out one shared proxy control. The calls list and
 * the disposed count belong to the test instance, so within a test every controls run adds to them
 * unless calls is cleared.
 */
package com.google.tools.aiplugin.editor.predictionservices.controls

import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.android.studio.ml.suggestion.controls.EditorSuggestionControl
import com.android.studio.ml.suggestion.controls.EditorSuggestionControlFactory
import com.android.studio.ml.suggestion.controls.viewmodel.CodeDisplayRow
import com.android.studio.ml.suggestion.controls.viewmodel.DiffStyle
import com.android.studio.ml.suggestion.withEditor
import com.google.tools.aiplugin.editor.prediction.Differ
import com.intellij.mock.MockProject
import java.lang.reflect.Proxy
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ControlCreatorTest {
  private val calls = mutableListOf<String>()
  private var disposed = 0

  /** The controls for turning [before] into [after], made by a factory that logs its calls and has no inline control for [noInline]. */
  private fun controls(before: String, after: String, noInline: String? = null, then: (List<ControlWithChunks>, Array<Any?>) -> Unit = { _, _ -> }) =
    withEditor(before) { project, editor ->
      var popoutArgs = emptyArray<Any?>()
      // hashCode and equals answer by identity, so the shared control works in hashed collections.
      // Calls to dispose are counted, and every other method returns null.
      val control = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(EditorSuggestionControl::class.java)) { proxy, m, args ->
        when (m.name) { "hashCode" -> System.identityHashCode(proxy); "equals" -> proxy === args[0]; "dispose" -> disposed++.let { null }; else -> null }
      }
      val factory = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(EditorSuggestionControlFactory::class.java)) { _, m, args ->
        calls += m.name.removePrefix("create")
        if (m.name == "createPopoutReplacement") popoutArgs = args
        // Returning null for the noInline chunk makes creating that inline control fail.
        control.takeUnless { m.name == "createInlineReplacement" && (args[0] as AnchoredDiffChunk).originalContent == noInline }
      }
      (project as MockProject).registerService(EditorSuggestionControlFactory::class.java, factory as EditorSuggestionControlFactory)
      project.registerService(ControlCreator::class.java, ControlCreator(project))
      // then receives the controls made and the arguments of the popout call.
      then(ControlCreator.getInstance(project).createControlsFromEditScript(Differ.bestEditScript(before, after), editor), popoutArgs)
    }

  /**
   * Shows each chunk as original>new@lines, so a control can be compared as one string.
   */
  private fun ControlWithChunks.text() = chunks.joinToString { "${it.originalContent}>${it.newContent}@${it.originalBoundaryLines()}" }

  @Test
  fun `an edit script becomes inline, popout and block controls over its chunks`() =
    controls("val a = getFoo()\nval b = getBar()\nx = 1\n", "val a = foo()\nval b = bar()\nx = 12\ny\n") { controls, popout ->
      assertEquals(listOf("InlineReplacement", "InlineReplacement", "Aggregate", "PopoutReplacement", "BlockReplacement"), calls)
      // The two get renames are inline controls joined by one aggregate, so they form a single
      // control with two chunks. The 1 to 12 change gets a popout, and the added y line gets a
      // block.
      assertEquals(listOf("getF>f@0..0, getB>b@1..1", ">2@2..2", ">y\n@3..3"), controls.map { it.text() })
      // The popout's rows show the old line unchanged and the inserted 2 as new.
      assertEquals(listOf(DiffStyle.None to "x = 1", DiffStyle.New to "2"), (popout[2] as List<*>).flatMap { (it as CodeDisplayRow).snippets.map { s -> s.diffStyle to s.text } })
      // 39 is the offset just past x = 1 in the original text: two 17-character lines, then 5
      // characters.
      assertEquals(39, (popout[3] as () -> Int)())
    }

  @Test
  fun `rules choose by the change's size and kind`() {
    val a20 = "a".repeat(20)
    val b20 = "b".repeat(20)
    controls("x = $a20\n", "x = $b20\n")
    controls("x = a$a20\n", "x = $b20\n")
    controls("a = 1; b\n", "a = b\n")
    controls("a\nb\nc\n", "a\nc\n")
    // Replacing 20 characters asks for a popout, while 21 characters asks for a block. Removing
    // "1; " within a line is a single-line deletion, and removing a whole line is a block.
    assertEquals(listOf("PopoutReplacement", "BlockReplacement", "DeletionWithinSingleLine", "BlockReplacement"), calls)
    calls.clear()
    // The mB chunk gets no inline control, so each chunk falls back to a block control of its own.
    controls("x = mFoo\ny = mBar\n", "x = foo\ny = bar\n", noInline = "mB") { controls, _ ->
      assertEquals(listOf("mF>f@0..0", "mB>b@1..1"), controls.map { it.text() })
    }
    // The failed inline attempt leads to exactly one dispose call.
    assertEquals(listOf("InlineReplacement", "InlineReplacement", "BlockReplacement", "BlockReplacement") to 1, calls to disposed)
  }
}
