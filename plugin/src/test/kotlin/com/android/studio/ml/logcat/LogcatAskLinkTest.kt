/*
 * Sets up a mock application and project with a ready do-nothing model provider, the plug-in's
 * exception rewriter and logcat console filter, a mock document manager and progress manager, and
 * a bot tool window service. Raw logcat lines are formatted with the host's Logcat helpers into
 * console text, and the filter is run over its first two lines. Only the exception line gets the
 * ask link. Clicking it stages an "Explain this exception:" query holding the exception and its
 * continuation lines, even after the console's first line has been deleted.
 */
package com.android.studio.ml.logcat

import com.android.sml.host.Logcat
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.ReadyProvider
import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.BotToolWindowServiceImpl
import com.android.studio.ml.doNothingProxy
import com.android.studio.ml.point
import com.android.tools.idea.logcat.LogcatConsoleFilterProvider
import com.android.tools.idea.logcat.messages.ExceptionMessageRewriter
import com.android.tools.idea.studiobot.StudioBot
import com.intellij.mock.MockApplication
import com.intellij.mock.MockFileDocumentManagerImpl
import com.intellij.mock.MockProject
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.DocumentWriteAccessGuard
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.impl.CoreProgressManager
import com.intellij.openapi.util.Disposer
import java.lang.reflect.Proxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class LogcatAskLinkTest {
  private val disposable = Disposer.newDisposable()
  private val application = MockApplication(disposable).also { ApplicationManager.setApplication(it, disposable) }
  private val project = MockProject(null, disposable)
  private val provider = ReadyProvider(doNothingProxy())

  init {
    application.registerService(StudioBot::class.java, StudioBot())
    application.extensionArea.point(disposable, ModelProvider.EP_NAME.name, ModelProvider::class.java, provider)
    application.extensionArea.point(disposable, ExceptionMessageRewriter.EP_NAME.name, ExceptionMessageRewriter::class.java, GeminiExceptionMessageRewriter())
    application.extensionArea.point(disposable, LogcatConsoleFilterProvider.EP_NAME.name, LogcatConsoleFilterProvider::class.java, GeminiLogcatConsoleFilterProvider())
    // Registered without any extension.
    application.extensionArea.point(disposable, DocumentWriteAccessGuard.EP_NAME.name, DocumentWriteAccessGuard::class.java)
    // Documents for files come from DocumentImpl.
    application.registerService(FileDocumentManager::class.java, MockFileDocumentManagerImpl(null, ::DocumentImpl))
    application.registerService(ProgressManager::class.java, CoreProgressManager())
    project.registerService(BotToolWindowService::class.java, BotToolWindowServiceImpl(project, CoroutineScope(Dispatchers.Default)))
  }

  private fun editorShowing(document: Document): EditorEx {
    // The proxy answers only getDocument; every other editor method returns null.
    return Proxy.newProxyInstance(EditorEx::class.java.classLoader, arrayOf(EditorEx::class.java)) { _, m, _ -> if (m.name == "getDocument") document else null } as EditorEx
  }

  @Test
  fun `an exception shown in logcat gets an ask link that stages the exception and its stack in the chat`() {
    // Prefix shared by the error lines: same process and thread, tag AndroidRuntime, level E.
    val at = "12-15 20:30:01.300  4321  4321 E AndroidRuntime: "
    // An info line, the exception, one stack frame, a cause, then another info line.
    val log = listOf("12-15 20:30:00.100  4321  4321 I Main: started", "${at}java.lang.IllegalStateException: boom", "$at\tat com.example.Main.run(Main.kt:3)",
      "${at}Caused by: java.io.IOException", "12-15 20:30:01.400  4321  4321 I Main: next")
    // The shown form rewrites each header, for example "12-15 20:30:01.300 4321-4321
    // AndroidRuntime E", as the expected query below spells out.
    val shown = Logcat.shown(Logcat.messages(log))
    val document = DocumentImpl(shown, true)
    val filter = LogcatConsoleFilterProvider.EP_NAME.extensionList.single().create(editorShowing(document))
    val lines = shown.split("\n")
    // An info line gets no result; the end offset here includes the line's newline.
    assertNull(filter.applyFilter(lines[0], lines[0].length + 1))
    // End offset of the second line in the document, not counting its newline.
    val entireLength = lines[0].length + 1 + lines[1].length
    val link = filter.applyFilter(lines[1], entireLength)!!.resultItems.single()
    assertEquals(StudioBotFilter.linkText, shown.substring(link.highlightStartOffset, link.highlightEndOffset))
    // The console drops its oldest line before the link is clicked.
    ApplicationManager.getApplication().runWriteAction { document.deleteString(0, lines[0].length + 1) }
    link.hyperlinkInfo!!.navigate(project)
    // First query staged in the chat.
    val staged = runBlocking { project.getService(BotToolWindowService::class.java).stageQueryRequests.first() }.query
    val header = "12-15 20:30:01.300 4321-4321 AndroidRuntime E"
    // Continuation lines are indented by the header's length plus one space, so they line up under
    // the message text.
    val pad = " ".repeat(header.length + 1)
    assertEquals("Explain this exception:\n$header java.lang.IllegalStateException: boom\n$pad\tat com.example.Main.run(Main.kt:3)\n${pad}Caused by: java.io.IOException", staged)
  }
}
