/*
 * Drives next-edit prediction in a mock editor, using a fake model that renames count to total and
 * a file editor manager and control factory that need no display. The real service and control
 * creator are used. Two edits must produce one request holding their combined diff. The predicted
 * rename then appears as a session that Tab applies and Escape drops. The service's coroutines run
 * on a test scheduler that moves only when the test advances it. A second test checks how a diff
 * is formatted, parsed and applied.
 */
package com.google.tools.aiplugin.editor.predictionservices

import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.ReadyProvider
import com.android.studio.ml.noFileEditors
import com.android.studio.ml.point
import com.intellij.openapi.editor.impl.DocumentWriteAccessGuard
import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.android.studio.ml.suggestion.controls.EditorSuggestionControlBase
import com.android.studio.ml.suggestion.controls.EditorSuggestionControlFactory
import com.android.studio.ml.suggestion.session.SuggestionControlSessionManager
import com.android.studio.ml.suggestion.withEditor
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.tools.aiplugin.editor.prediction.Diff
import com.google.tools.aiplugin.editor.predictionservices.controls.ControlCreator
import com.google.tools.aiplugin.editor.predictionservices.session.NextEditPredictionControlSession
import com.intellij.mock.MockApplication
import com.intellij.mock.MockProject
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileEditorManager
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PredictionServiceTest {
  @Test
  fun `an edit leads to a predicted edit shown as controls that Tab accepts and Escape dismisses`() =
    withEditor("val count = 1\nprint(count)\n") { project, editor ->
      val requests = mutableListOf<String>()
      // Answers the file it is sent with each 'count' renamed 'total'.
      val model = object : Model by com.android.studio.ml.doNothingProxy<Model>() {
        // Joins the text chunks of every message and records the request. It takes the text
        // between the first plain fence and the next fence, renames it and sends it back in a
        // kotlin fence. A chunk that is not text fails the cast.
        override fun generateContent(prompt: Prompt, config: GenerationConfig) = flowOf(Content.TextContent(
          prompt.messages.joinToString { it.chunks.joinToString { c -> (c as Prompt.TextChunk).text } }.also { requests += it }
            .substringAfter("```\n").substringBefore("```").replace("count", "total").let { "```kotlin\n$it```" }))
      }
      (ApplicationManager.getApplication() as MockApplication).registerService(ActiveModelProvider::class.java, object : ActiveModelProvider {
        // A ready provider wrapping the fake model becomes the active one.
        override val modelProvider = kotlinx.coroutines.flow.MutableStateFlow<ModelProvider>(ReadyProvider(model))
      })
      project as MockProject
      ApplicationManager.getApplication().extensionArea.point(project, DocumentWriteAccessGuard.EP_NAME.name, DocumentWriteAccessGuard::class.java)
      project.registerService(FileEditorManager::class.java, object : FileEditorManager() {
        // The editor under test is the selected editor, and its file is the only open file.
        override val selectedTextEditor = editor
        override val selectedEditor = null
        override val openFiles = arrayOf(editor.virtualFile)
        override val selectedFiles = openFiles
        override fun getAllEditors(file: com.intellij.openapi.vfs.VirtualFile) = noFileEditors().getAllEditors(file)
        override fun openFile(file: com.intellij.openapi.vfs.VirtualFile, focusEditor: Boolean) = getAllEditors(file)
        override fun closeFile(file: com.intellij.openapi.vfs.VirtualFile) {}
      })
      // Controls that show nothing: the test has no display to draw them on.
      project.registerService(EditorSuggestionControlFactory::class.java, java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader,
        arrayOf(EditorSuggestionControlFactory::class.java)) { _, _, args ->
        object : EditorSuggestionControlBase(project, editor, listOf((args[0] as AnchoredDiffChunk).rangeMarker)) { override fun show() = true }
      } as EditorSuggestionControlFactory)
      // The real control creator turns predictions into controls through the display-free factory
      // registered above.
      project.registerService(ControlCreator::class.java, ControlCreator(project))
      // The service's wait after an edit runs on this clock, which moves only in shown(): however slow
      // the machine, no wait ends between two edits.
      val clock = TestCoroutineScheduler()
      val scope = CoroutineScope(StandardTestDispatcher(clock))
      val service = PredictionService(project, scope)
      project.registerService(PredictionService::class.java, service)
      // Only a document passed to track is watched for edits.
      service.track(editor.document, editor.virtualFile)
      val sessions = SuggestionControlSessionManager.getInstance(project, editor)
      fun edit(from: Int, to: Int, text: String) {
        SwingUtilities.invokeAndWait { WriteCommandAction.runWriteCommandAction(project) { editor.document.replaceString(from, to, text) } }
        // runCurrent runs only what is due now without moving virtual time, so a wait started by
        // the edit stays pending until shown().
        clock.runCurrent()
      }
      // Finds the action bound to the key with no modifiers and runs it on the event thread, as a
      // key press would.
      fun key(code: Int) = SwingUtilities.invokeAndWait {
        val name = editor.contentComponent.inputMap.get(KeyStroke.getKeyStroke(code, 0))
        editor.contentComponent.actionMap.get(name).actionPerformed(ActionEvent(editor.contentComponent, 0, null))
      }
      fun shown() = runBlocking {
        // Advances virtual time until idle, then yields 10 ms of real time. It repeats until a
        // session appears or 10 s pass.
        withTimeout(10_000) { while (sessions.currentSession == null) { clock.advanceUntilIdle(); kotlinx.coroutines.delay(10) } }
        sessions.currentSession as NextEditPredictionControlSession
      }

      // Offsets 4 to 9 hold count; writing tot there and then al after it spells val total = 1 in
      // two edits.
      edit(4, 9, "tot")
      edit(7, 7, "al")
      val session = shown()
      // There is exactly one request, and its diff holds both edits as a single hunk.
      assertTrue(requests.single().contains("@@ -1 +1 @@\n-val count = 1\n+val total = 1\n"), requests.single())
      // After the first line, "val total = 1\n", is 14 characters, and print( is 6 more. So the
      // marker starts at offset 20, on count, and six characters back is the start of the second
      // line.
      assertEquals("print(count)\n", session.activeControl!!.rangeMarkers.single().let { editor.document.text.substring(it.startOffset - 6) })
      // Tab applies the predicted rename to the second line and ends the session.
      key(KeyEvent.VK_TAB)
      assertEquals("val total = 1\nprint(total)\n", editor.document.text)
      assertNull(sessions.currentSession)

      // Offsets 20 to 25 now hold total; putting count back leads the model to predict total
      // again.
      edit(20, 25, "count")
      shown()
      // Escape ends the session and leaves the text as it was.
      key(KeyEvent.VK_ESCAPE)
      assertEquals("val total = 1\nprint(count)\n", editor.document.text)
      assertNull(sessions.currentSession)
      // Stops the service's coroutines, since nothing else cancels this scope.
      scope.cancel()
    }

  @Test
  fun `a diff applies hunk by hunk and reads back from its text`() {
    val diff = Diff.between("a\nb\nc\n", "a\nB\nc\nd\n")
    // A single hunk covers all three old and four new lines, with b changed and d added.
    assertEquals("@@ -1,3 +1,4 @@\n a\n-b\n+B\n c\n+d\n", diff.toString())
    // Parsing accepts the --- and +++ header lines and yields a diff equal to the original.
    assertEquals(diff, Diff.parseDiff("--- /x\n+++ /x\n$diff"))
    assertEquals("a\nB\nc\nd\n", diff.apply("a\nb\nc\n"))
    // Applying to text whose second line is not b fails with IllegalArgumentException.
    assertTrue(runCatching { diff.apply("a\nx\nc\n") }.exceptionOrNull() is IllegalArgumentException)
  }
}
