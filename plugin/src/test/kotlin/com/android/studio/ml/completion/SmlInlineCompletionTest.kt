/*
 * Tests the inline completion provider against a stub model in a Kotlin core environment that is
 * built once for the class. The companion's init registers the services, extension points and
 * model provider that the provider looks up. The stub model, the metrics proxy and the hint
 * manager record into shared lists, which each test instance clears. Each test writes a file under
 * a temp root, opens it in a TestEditor whose caret offset is a plain field, turns an event into a
 * request and reads the suggestion back as text. The multiline test drives the editor's listeners
 * by hand, firing show, insert and hide around a real document edit.
 */
package com.android.studio.ml.completion

import com.android.studio.ml.CompletionEvent
import com.android.studio.ml.CompletionModel
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlCodeCompletionRequest
import com.android.studio.ml.SmlCodeCompletionResponse
import com.android.studio.ml.aiexclude.AiExcludeIndex
import com.android.studio.ml.api.AiExcludeServiceImpl
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.metrics.AiCodeEditingActionListener
import com.android.studio.ml.metrics.SmlCodeEditedMetricsService
import com.android.tools.idea.studiobot.AiExcludeService
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.StudioBot
import com.intellij.codeInsight.hint.HintManager
import com.intellij.codeInsight.inline.completion.InlineCompletion
import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionEventListener
import com.intellij.codeInsight.inline.completion.InlineCompletionEventType
import com.intellij.codeInsight.inline.completion.InlineCompletionHandler
import com.intellij.codeInsight.inline.completion.InlineCompletionInsertEnvironment
import com.intellij.codeInsight.inline.completion.session.InlineCompletionContext
import com.intellij.core.CoreApplicationEnvironment
import com.intellij.mock.MockProject
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.insertString
import com.intellij.openapi.editor.impl.DocumentWriteAccessGuard
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.StandardFileSystems
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.util.indexing.FileBasedIndexExtension
import java.awt.Point
import java.lang.reflect.Proxy
import java.nio.file.Files
import kotlin.io.path.writeText
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SmlInlineCompletionTest {
  /** An editor of [file] whose caret is set by the test; its inline completion hands events to [listeners]. */
  private class TestEditor(override val virtualFile: VirtualFile, override val project: Project, var caret: Int) : UserDataHolderBase(), Editor {
    /**
     * Holds every listener the provider adds through the handler installed in init; the first test
     * expects exactly one after isEnabled.
     */
    val listeners = mutableListOf<InlineCompletionEventListener>()
    /**
     * The document of the file the test wrote; the `!!` makes construction fail for a file that
     * has no document.
     */
    override val document: Document = FileDocumentManager.getInstance().getDocument(virtualFile)!!
    /**
     * Reads the caret field on every call, so a test moves the caret by assigning caret; listener
     * calls are ignored, so nothing reacts to those moves.
     */
    override val caretModel = object : CaretModel {
      override val offset get() = caret
      override fun addCaretListener(listener: CaretListener) {}
      override fun removeCaretListener(listener: CaretListener) {}
    }
    /**
     * These three throw when read, so any path under test that reaches the selection or Swing
     * components fails at once.
     */
    override val selectionModel get() = error("no selection")
    override val component get() = error("no component")
    override val contentComponent get() = error("no component")
    override val isDisposed = false
    override val lineHeight = 0
    /**
     * Every offset maps to the origin point.
     */
    override fun offsetToXY(offset: Int) = Point()
    /**
     * Calls each collected listener synchronously, in the order it was added, so the test controls
     * when show, insert and hide reach the provider.
     */
    fun fire(event: InlineCompletionEventType) = listeners.forEach { it.on(event) }

    /**
     * Puts a handler under InlineCompletion.HANDLER whose only behaviour is to collect listeners;
     * this is how the provider's listener ends up in listeners.
     */
    init {
      putUserData(InlineCompletion.HANDLER, object : InlineCompletionHandler {
        override fun addEventListener(listener: InlineCompletionEventListener) { listeners += listener }
      })
    }
  }

  /**
   * JUnit creates one instance per test method by default, so each test gets its own provider.
   */
  private val provider = SmlInlineCompletionProvider()

  /**
   * The recording lists live in the companion and outlive a test, so each instance empties them;
   * counts such as requests.size then cover only the current test.
   */
  init {
    listOf(requests, hints, reported).forEach { it.clear() }
  }

  /**
   * Writes text to name under the root, refreshes the local file system to get its VirtualFile,
   * and puts the caret just after the first occurrence of caretAfter. For "fun main() {\n  val
   * answer = \n}\n" and "answer = ", the match starts at 19 and is 9 characters long, so the caret
   * is 28, between "= " and "\n}\n". If caretAfter is absent, indexOf gives -1 and the caret lands
   * at the text's length minus one.
   */
  private fun editor(name: String, text: String, caretAfter: String): TestEditor {
    val file = StandardFileSystems.local().refreshAndFindFileByPath(root.resolve(name).apply { writeText(text) }.toString())!!
    return TestEditor(file, project, text.indexOf(caretAfter) + caretAfter.length)
  }

  /**
   * Turns the event into a request (failing if toRequest gives null), asks the provider and joins
   * each variant's element texts into one string, so an empty list means there were no variants.
   */
  private fun suggest(event: InlineCompletionEvent) = runBlocking {
    provider.getSuggestion(event.toRequest()!!).getVariants().map { v -> v.elements.toList().joinToString("") { it.text } }
  }

  @Test
  fun `a request in a Kotlin file goes to the active model and comes back as the suggestion, and an aiexcluded file gets none`() {
    val editor = editor("Main.kt", "fun main() {\n  val answer = \n}\n", "answer = ")
    val call = InlineCompletionEvent.DirectCall(editor)
    // isEnabled is the only call that touches the new editor before the count, so it is where the
    // provider adds its listener.
    assertTrue(provider.isEnabled(call))
    assertEquals(1, editor.listeners.size)
    // The stub model returns answer as its one suggestion, so the suggestion is "42".
    assertEquals(listOf("42"), suggest(call))
    val request = requests.single()
    // Prefix and suffix split the text at the caret; the .kt file gives the Kotlin MIME type and a
    // direct call gives the USER trigger.
    assertEquals(listOf("fun main() {\n  val answer = ", "\n}\n", MimeType.KOTLIN, CompletionEvent.Trigger.USER, editor.virtualFile.path),
                 listOf(request.prefix, request.suffix, request.mimeType, request.trigger, request.filePath))

    // The rule file sits in the project's base directory and names Secret.kt; it is written before
    // that file is created.
    root.resolve(".aiexclude").writeText("Secret.kt\n")
    val secret = editor("Secret.kt", "val key = \n", "key = ")
    assertEquals(listOf<String>(), suggest(InlineCompletionEvent.DirectCall(secret)))
    // The request count stays at 1, so the excluded file never reached the model, and the reason
    // is shown once through the recording HintManager.
    assertEquals(listOf(1, "This file is excluded by an .aiexclude rule."), listOf(requests.size, hints.single()))
  }

  @Test
  fun `typing waits the registry's debounce before asking the model, explicit calls do not wait`() {
    val editor = editor("Typing.kt", "val x = \n", "x = ")
    val typing = InlineCompletionEvent.DocumentChange(" ", editor)
    // The provider already exists, so the debounce is read from the registry at call time and the
    // new value applies without a new provider.
    Registry.get("com.android.studio.ml.completion.debounceMs").setValue("400")
    runBlocking {
      // A typing event waits the configured 400 ms; a direct call waits zero.
      assertEquals(listOf(400.milliseconds, Duration.ZERO),
                   listOf(provider.getDebounceDelay(typing.toRequest()!!), provider.getDebounceDelay(InlineCompletionEvent.DirectCall(editor).toRequest()!!)))
      // getSuggestion for typing has not returned within 200 ms, which is under the 400 ms
      // debounce, and the next line shows that the model was not asked.
      assertEquals(null, withTimeoutOrNull(200) { provider.getSuggestion(typing.toRequest()!!) })
    }
    assertEquals(0, requests.size)
    // The registry is application-wide, so the key is set back to 150 for later tests.
    Registry.get("com.android.studio.ml.completion.debounceMs").setValue("150")
  }

  @Test
  fun `a multiline suggestion shows its first line, its acceptance is recorded and the rest is offered next without the model`() {
    // Two lines with a trailing newline, of which only the first is shown at first.
    answer = "f(1)\ng(2)\n"
    // The caret goes after the indentation of the empty body line.
    val editor = editor("Lines.kt", "fun main() {\n  \n}\n", "{\n  ")
    val call = InlineCompletionEvent.DirectCall(editor)
    assertTrue(provider.isEnabled(call))
    val request = call.toRequest()!!
    val variant = runBlocking { provider.getSuggestion(request).getVariants().single() }
    val elements = runBlocking { variant.elements.toList() }
    // Only the first line is offered, because the flags proxy enables deferred multiline
    // completions.
    assertEquals("f(1)", elements.joinToString("") { it.text })

    // Places the shown elements under InlineCompletionContext.KEY before the events fire, so the
    // listeners can find them on the editor.
    editor.putUserData(InlineCompletionContext.KEY, InlineCompletionContext(elements))
    editor.fire(InlineCompletionEventType.Show(0))
    // The document edit runs inside a write command; the insert does not move the caret field.
    WriteCommandAction.runWriteCommandAction(project) { editor.document.insertString(editor.caret, "f(1)") }
    editor.fire(InlineCompletionEventType.Insert)
    // The insert range covers the 4 characters of "f(1)", starting at the old caret.
    val environment = InlineCompletionInsertEnvironment(editor, request.file, TextRange(editor.caret, editor.caret + 4))
    // Copies the user data the provider attached to the variant, so the insert handler sees that
    // same data on the environment.
    variant.data.copyUserDataTo(environment)
    provider.insertHandler.afterInsertion(environment, elements)
    editor.fire(InlineCompletionEventType.Hide)
    // After Hide, exactly one aggregate event has reached the metrics proxy, counting one
    // response, one shown and one accepted completion.
    val event = reported.filterIsInstance<CompletionEvent.CompletionAggregateEvent>().single()
    assertEquals(listOf(1, 1, 1), listOf(event.completionResponses, event.completionsShown, event.completionsAccepted))

    // Moves the caret past the inserted text by hand, since the caret model only reads the field.
    editor.caret += 4
    val typing = InlineCompletionEvent.DocumentChange("f(1)", editor)
    // With the rest of the suggestion pending, typing gets no debounce.
    assertEquals(Duration.ZERO, runBlocking { provider.getDebounceDelay(typing.toRequest()!!) })
    // The remaining lines come back whole, starting with the newline that followed "f(1)".
    assertEquals(listOf("\ng(2)\n"), suggest(typing))
    // Still one request, so the rest did not come from a second model call.
    assertEquals(1, requests.size)
  }

  companion object {
    private val disposable = Disposer.newDisposable()
    /**
     * Resolved to its real path so that paths built from it compare equal to the VirtualFile paths
     * the tests check.
     */
    private val root = Files.createTempDirectory("proj").toRealPath()
    /**
     * Each request the stub model received, in order.
     */
    private val requests = mutableListOf<SmlCodeCompletionRequest>()
    /**
     * Texts the HintManager stub was asked to show.
     */
    private val hints = mutableListOf<String>()
    /**
     * Completion events logged through the metrics proxy.
     */
    private val reported = mutableListOf<CompletionEvent>()
    /**
     * What the stub model returns as its only suggestion; the multiline test changes it.
     */
    private var answer = "42"
    private lateinit var project: MockProject

    /**
     * A dynamic proxy that records the argument of logCompletionEvent; every method call, that one
     * included, returns null.
     */
    private val reporter: MetricsReporter = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MetricsReporter::class.java)) { _, m, args ->
      if (m.name == "logCompletionEvent") reported += args[0] as CompletionEvent; null
    } as MetricsReporter

    /**
     * The only registered model provider; its chat model throws when read, so only completion can
     * be used.
     */
    private val model = object : ModelProvider {
      override val id = "com.example.CompletionModel"
      override val model: Model get() = error("no chat")
      override val completionModel = object : CompletionModel {
        // Builds a one-suggestion response from answer and records the request afterwards, so
        // requests counts model calls.
        override suspend fun complete(req: SmlCodeCompletionRequest) =
          SmlCodeCompletionResponse(listOf(SmlCodeCompletionResponse.Suggestion(answer, 0))).also { requests += req }
        // Only the Kotlin MIME type is accepted.
        override fun isSupportedLanguage(mimeType: MimeType) = mimeType == MimeType.KOTLIN
      }
      override val state = ModelProvider.State.Ready
      override fun isEnabled() = true
      override fun isGeoLocked() = false
      override fun metricsReporter() = reporter
    }

    init {
      // Points the platform's system directory at a temp folder before the environment is created.
      System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
      val env = KotlinCoreEnvironment.createForProduction(disposable, CompilerConfiguration(), EnvironmentConfigFiles.JVM_CONFIG_FILES)
      // Registers the aiexclude extension as plain text, so .aiexclude files load as text
      // documents.
      env.projectEnvironment.environment.registerFileType(PlainTextFileType.INSTANCE, "aiexclude")
      project = env.project as MockProject
      project.setBaseDir(StandardFileSystems.local().refreshAndFindFileByPath(root.toString()))
      project.registerService(AiExcludeService::class.java, AiExcludeServiceImpl(project))
      val app = env.projectEnvironment.environment
      app.registerApplicationService(StudioBot::class.java, StudioBot())
      // Context sharing is forced to always share for every test in the class.
      app.registerApplicationService(StudioBotAppSettings::class.java, StudioBotAppSettings().apply { contextSharingMode = ContextSharingMode.AlwaysShare })
      // Answers true for areDeferredMultilineCompletionsEnabled and false for every other flag
      // method; the multiline test relies on the true.
      app.registerApplicationService(StudioBotFlags::class.java, Proxy.newProxyInstance(javaClass.classLoader, arrayOf(StudioBotFlags::class.java)) { _, m, _ ->
        m.name == "areDeferredMultilineCompletionsEnabled" } as StudioBotFlags)
      app.registerApplicationService(SmlInlineCompletionEventListenerService::class.java, SmlInlineCompletionEventListenerServiceImpl())
      app.registerApplicationService(SmlInlineCompletionInlayManager::class.java, SmlInlineCompletionInlayManager())
      app.registerApplicationService(SmlCodeEditedMetricsService::class.java, SmlCodeEditedMetricsService())
      // Records information hints instead of showing them; the aiexclude test reads the text back.
      app.registerApplicationService(HintManager::class.java, object : HintManager() {
        override fun showInformationHint(editor: Editor, text: String) { hints += text }
      })
      val area = ApplicationManager.getApplication().extensionArea
      // The AiExcludeIndex is registered as a file-based index extension; the remaining points are
      // declared, and the model point also gets the stub provider.
      CoreApplicationEnvironment.registerExtensionPoint(area, FileBasedIndexExtension.EXTENSION_POINT_NAME, FileBasedIndexExtension::class.java)
      area.getExtensionPoint(FileBasedIndexExtension.EXTENSION_POINT_NAME).registerExtension(AiExcludeIndex(), disposable)
      CoreApplicationEnvironment.registerExtensionPoint(area, DocumentWriteAccessGuard.EP_NAME, DocumentWriteAccessGuard::class.java)
      CoreApplicationEnvironment.registerExtensionPoint(area, AiCodeEditingActionListener.EP_NAME, AiCodeEditingActionListener::class.java)
      CoreApplicationEnvironment.registerExtensionPoint(area, ModelProvider.EP_NAME, ModelProvider::class.java)
      area.getExtensionPoint(ModelProvider.EP_NAME).registerExtension(model, disposable)
      // The MetricsReporter point stays empty; the stub provider hands out its reporter directly
      // through metricsReporter.
      CoreApplicationEnvironment.registerExtensionPoint(area, MetricsReporter.EP_NAME, MetricsReporter::class.java)
    }

    /**
     * Disposes the environment and the registered extensions once every test has run.
     */
    @JvmStatic @AfterAll fun dispose() = Disposer.dispose(disposable)
  }
}
