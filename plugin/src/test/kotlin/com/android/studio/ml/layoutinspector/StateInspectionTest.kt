/*
 * Sets up a mock application and project with the state-inspection agent property on, a do-nothing
 * model provider and agent, the plug-in's state-inspection console filters, and a bot tool window
 * service. It first checks that extractStateReadWithStackTrace picks the read block holding the
 * caret. It then runs the filter over one console line, checks that the link it marks covers the
 * link text, and navigates it. The test passes once the tool window service emits a pinned session
 * named "Recomposition State Reads".
 */
package com.android.studio.ml.layoutinspector

import com.android.sml.host.hostApplication
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.ReadyProvider
import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.BotToolWindowServiceImpl
import com.android.studio.ml.doNothingProxy
import com.android.studio.ml.point
import com.android.tools.idea.layoutinspector.stateinspection.ComposableInspectedData
import com.android.tools.idea.layoutinspector.stateinspection.StateInspectionConsoleFilterProvider
import com.android.tools.idea.studiobot.StudioBot
import com.google.aiplugin.agents.Agent
import com.intellij.mock.MockApplication
import com.intellij.mock.MockProject
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.util.Disposer
import java.lang.reflect.Proxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class StateInspectionTest {
  private val disposable = Disposer.newDisposable()
  /**
   * Installed as the global application for the life of disposable, then handed to the host's
   * application setup.
   */
  private val application = MockApplication(disposable).also { ApplicationManager.setApplication(it, disposable); hostApplication(disposable) }
  private val project = MockProject(null, disposable)

  init {
    // Set before the services are built and cleared again in tearDown.
    System.setProperty("gemini.state.inspection.agent", "true")
    application.registerService(StudioBot::class.java, StudioBot())
    application.extensionArea.point(disposable, ModelProvider.EP_NAME.name, ModelProvider::class.java, ReadyProvider(doNothingProxy()))
    application.extensionArea.point(disposable, Agent.EP_NAME.name, Agent::class.java, doNothingProxy<Agent>(answer = true))
    application.extensionArea.point(disposable, StateInspectionConsoleFilterProvider.EP_NAME.name, StateInspectionConsoleFilterProvider::class.java, StateInspectionConsoleFilters())
    // A real tool window service whose pinnedSessionRequests flow is read at the end of the test.
    project.registerService(BotToolWindowService::class.java, BotToolWindowServiceImpl(project, CoroutineScope(Dispatchers.Default)))
  }

  @AfterEach
  fun tearDown() {
    System.clearProperty("gemini.state.inspection.agent")
    Disposer.dispose(disposable)
  }

  @Test
  fun `the explain link of a state read starts the state-inspection agent on that read and its stack trace`() {
    val link = StateInspectionFilter.linkText
    // Two reads: the first has one frame, the second has two.
    val text = "Read of count $link\n\tat Counter(Counter.kt:4)\nRead of name $link\n\tat Greeting(Greeting.kt:9)\n\tat Screen(Screen.kt:2)\n"
    val document = DocumentImpl(text)
    // The caret sits in the second read's last frame.
    val caret = text.indexOf("Screen")
    // getUserData returns the same inspected composable for any key, and the caret model answers
    // only getOffset; every other method returns null.
    val editor = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(EditorEx::class.java)) { _, m, _ ->
      when (m.name) {
        "getDocument" -> document
        "getUserData" -> ComposableInspectedData("Greeting", "Greeting.kt")
        "getCaretModel" -> Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CaretModel::class.java)) { _, c, _ -> if (c.name == "getOffset") caret else null }
        else -> null
      }
    } as EditorEx
    // The block runs from the "Read of name" line to its last frame, without the trailing newline.
    assertEquals("Read of name $link\n\tat Greeting(Greeting.kt:9)\n\tat Screen(Screen.kt:2)", extractStateReadWithStackTrace(document, caret))
    val line = text.lines()[2]
    // Offset just past the newline of the "Read of name" line, passed to applyFilter as the line's
    // end in the document.
    val end = text.indexOf(line) + line.length + 1
    val item = StateInspectionConsoleFilterProvider.EP_NAME.extensionList.single().create(editor).applyFilter("$line\n", end)!!.resultItems.single()
    // The highlight offsets are document offsets and cover exactly the link text.
    assertEquals(link, text.substring(item.highlightStartOffset, item.highlightEndOffset))
    item.hyperlinkInfo!!.navigate(project)
    // withTimeout throws if no pinned session request arrives within 5000 ms.
    val session = runBlocking { withTimeout(5000) { project.getService(BotToolWindowService::class.java).pinnedSessionRequests.first() } }
    assertEquals("Recomposition State Reads", session)
  }
}
