/*
 * Checks that the older LLM service and the syntax-error annotator both reach the model through
 * the ModelProvider extension registered in the companion. The companion builds one Kotlin core
 * environment for the whole class and registers StudioBot, the shared settings and the extension
 * points. Its provider's model echoes the last message, and its transform service returns whatever
 * fix holds. Tests write settings.contextSharingMode and fix before calling and read sent and
 * logged afterwards, so these companion fields are state shared by all tests.
 */
package com.android.studio.ml.api

import com.android.sml.host.annotate
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.NotImplementedTransformService
import com.android.studio.ml.ReadyProvider
import com.android.studio.ml.TransformEvent
import com.android.studio.ml.TransformRequest
import com.android.studio.ml.TransformResult
import com.android.studio.ml.TransformService
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.point
import com.android.studio.ml.suggestion.TestEditor
import com.android.studio.ml.transform.SmlTransformAction
import com.android.studio.ml.transform.SmlTransformAnnotator
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ModelConfig
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptImpl
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.mock.MockProject
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.impl.DocumentWriteAccessGuard
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.StandardFileSystems
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiManager
import com.intellij.psi.util.descendantsOfType
import java.lang.reflect.Proxy
import java.nio.file.Files
import kotlin.io.path.writeText
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.jetbrains.kotlin.idea.KotlinLanguage
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The older model API's callers, answered through the active model provider. */
class LegacyModelApiTest {
  @Test
  fun `a query or a code request through the LLM service is answered by the active model, once context sharing is on`() = runBlocking {
    // The fake model answers from the last message only, so the expected answer names just the
    // user's text.
    val prompt = PromptImpl(listOf(Prompt.SystemMessage(listOf(Prompt.TextChunk("Be brief.", emptyList()))), Prompt.UserMessage(listOf(Prompt.TextChunk("How do I sort?", emptyList())))))
    val service = LlmServiceImpl(project)
    settings.contextSharingMode = ContextSharingMode.NeverShare
    // With sharing set to never, sendQuery throws IllegalStateException instead of reaching the
    // model.
    assertThrows<IllegalStateException> { runBlocking { service.sendQuery(prompt, StudioBot.RequestSource.EDITOR) } }
    settings.contextSharingMode = ContextSharingMode.AlwaysShare
    assertEquals(listOf("Answer to How do I sort?"), service.sendQuery(prompt, StudioBot.RequestSource.EDITOR).toList())
    // A count of 2 gives the same echoed answer twice.
    assertEquals(List(2) { "Answer to How do I sort?" }, service.generateCode(prompt, 2, KotlinLanguage.INSTANCE))
  }

  @Test
  fun `a syntax error is marked with the active model's fix, which replaces the code, and a fix that keeps an error marks nothing`() {
    // The dangling + leaves a syntax error inside f, which the annotator sends out for a fix.
    val text = "fun f() {\n  val x = 1 +\n}\n"
    // refreshAndFindFileByPath lets the virtual file system see the file just written.
    val vfile = StandardFileSystems.local().refreshAndFindFileByPath(root.resolve("A.kt").apply { writeText(text) }.toString())!!
    val document = FileDocumentManager.getInstance().getDocument(vfile)!!
    val file = PsiManager.getInstance(project).findFile(vfile)!!
    val editor = TestEditor(document, project)

    // A fix that still fails to parse produces no annotation.
    fix = "val x = 1 + )"
    assertEquals(emptyList<Any>(), annotate(SmlTransformAnnotator(), file, editor))

    fix = "val x = 1 + 2"
    val marked = annotate(SmlTransformAnnotator(), file, editor).single()
    assertEquals(HighlightSeverity.ERROR, marked.severity)
    // The single error annotation covers exactly the range of the one PSI error element.
    assertEquals(file.descendantsOfType<PsiErrorElement>().single().textRange, marked.range)
    val action = marked.fixes.single() as SmlTransformAction
    assertEquals(action.text, marked.message)
    // Each of the two annotate runs sent the same selection: the broken line without its
    // indentation.
    assertEquals(listOf("val x = 1 +", "val x = 1 +"), sent)
    // The metrics proxy must have seen a successful response with count 1.
    assertTrue(logged.any { it is TransformEvent.SuccessResponse && it.count == 1 })
    // Invoking the fix edits the document, so it runs inside a write command.
    WriteCommandAction.runWriteCommandAction(project) { action.invoke(project, editor, file) }
    // Only the broken line changed; the indentation and the rest of the file are kept.
    assertEquals("fun f() {\n  val x = 1 + 2\n}\n", document.text)
  }

  companion object {
    private val disposable = Disposer.newDisposable()
    private val root = Files.createTempDirectory("proj").toRealPath()
    private lateinit var project: Project
    /**
     * The same object is registered as the application service, so tests change context sharing by
     * writing to it.
     */
    private val settings = StudioBotAppSettings()
    /**
     * Code that the fake transform service returns; each test sets it before annotating.
     */
    private var fix = ""
    /**
     * Text of every selection sent for transformation, in call order.
     */
    private val sent = mutableListOf<String>()
    /**
     * Transform events seen by the metrics proxy.
     */
    private val logged = mutableListOf<TransformEvent>()

    /** Answers each prompt with its last message's text, and transforms code into [fix], keeping the code it was sent. */
    private val provider = object : ReadyProvider(object : Model {
      override fun config() = ModelConfig(emptySet(), 1000, 1000, false)
      override fun generateContent(prompt: Prompt, config: GenerationConfig) =
        flowOf(Content.TextContent("Answer to " + (prompt.messages.last().chunks.single() as Prompt.TextChunk).text))
    }, Proxy.newProxyInstance(MetricsReporter::class.java.classLoader, arrayOf(MetricsReporter::class.java)) { _, m, args ->
      if (m.name == "logTransformEvent") logged += args[0] as TransformEvent
      // The MetricsReporter proxy keeps the event from each logTransformEvent call and answers
      // every call with null.
      null
    } as MetricsReporter) {
      // Every member except transform is delegated to NotImplementedTransformService.
      override val transformService: TransformService = object : TransformService by NotImplementedTransformService {
        override suspend fun transform(request: TransformRequest, project: Project): Result<TransformResult> {
          // The cast and single() fail the test on any other request kind or on more than one
          // caret.
          val selection = (request as TransformRequest.Custom).fileContext.caretInfos.single().selectionRange
          // The selection range is cut from the document's current text, so sent holds the code as
          // it was before any fix.
          sent += selection.substring(FileDocumentManager.getInstance().getDocument(request.fileContext.file)!!.text)
          // The result carries the query, the original code and the current fix.
          return Result.success(TransformResult(request.query, sent.last(), fix))
        }
      }
    }

    init {
      // Must run before the environment is created, so the environment starts with a fresh system
      // directory.
      System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
      val env = KotlinCoreEnvironment.createForProduction(disposable, CompilerConfiguration(), EnvironmentConfigFiles.JVM_CONFIG_FILES)
      project = env.project as MockProject
      val app = env.projectEnvironment.environment
      app.registerApplicationService(StudioBot::class.java, StudioBot())
      // Registers the shared settings object, so the tests' writes reach the code under test.
      app.registerApplicationService(StudioBotAppSettings::class.java, settings)
      val area = ApplicationManager.getApplication().extensionArea
      area.point(disposable, DocumentWriteAccessGuard.EP_NAME.name, DocumentWriteAccessGuard::class.java)
      area.point(disposable, MetricsReporter.EP_NAME.name, MetricsReporter::class.java)
      // Only the ModelProvider point is given an extension: the fake provider.
      area.point(disposable, ModelProvider.EP_NAME.name, ModelProvider::class.java, provider)
    }

    /**
     * Disposing the disposable after all tests tears down the environment and everything
     * registered on it.
     */
    @JvmStatic @AfterAll fun dispose() = Disposer.dispose(disposable)
  }
}
