/*
 * Tests the Compose preview agents end to end against a scripted model. Each agent run sends
 * prompts to TestModel, which answers with queued contents, and the edits those answers request
 * land in real files under a temp root. The companion builds one shared Kotlin core environment
 * with the host application, the bot's services, an agent and a saving document manager. agentRun
 * ties it together: it queues turns, starts an agent, approves each pending tool call until the
 * scope's jobs finish, and returns the pinned session's entries. The tests then inspect the
 * recorded prompts, the conversation and the files on disk.
 */
package com.android.studio.ml.designer.compose.preview

import com.android.sml.host.hostApplication
import com.android.studio.ml.ReadyProvider
import com.android.studio.ml.doNothingProxy
import com.android.studio.ml.noFileEditors
import com.android.studio.ml.ErrorHandler
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.aiexclude.AiExcludeIndex
import com.android.studio.ml.api.AiExcludeServiceImpl
import com.android.studio.ml.bot.BotModel
import com.android.studio.ml.bot.BotModelImpl
import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.BotToolWindowServiceImpl
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.context.ChatContextProvider
import com.android.studio.ml.bot.history.HistoryManager
import com.android.studio.ml.bot.history.HistoryManagerImpl
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerPersister
import com.android.studio.ml.designer.compose.preview.agents.AgentBasedComposePreviewGenerator
import com.android.studio.ml.designer.compose.preview.agents.AgentInvokerImpl
import com.android.studio.ml.designer.compose.preview.agents.FixRenderIssueAgent
import com.android.studio.ml.designer.compose.preview.agents.FixVisualLintIssuesAgent
import com.android.studio.ml.designer.compose.preview.utils.getComposableMethodsIfNoPreviewsInFile
import com.android.studio.ml.metrics.AiCodeEditingActionListener
import com.android.studio.ml.point
import com.android.tools.idea.actions.DesignerDataKeys
import com.android.tools.idea.common.error.Issue
import com.android.tools.idea.preview.representation.PREVIEW_ELEMENT_INSTANCE
import com.android.tools.idea.studiobot.AiExcludeService
import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ModelConfig
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.android.tools.idea.uibuilder.surface.NlDesignSurface
import com.android.tools.idea.uibuilder.surface.NlModel
import com.android.tools.idea.uibuilder.visual.visuallint.VisualLintRenderIssue
import com.android.tools.preview.PreviewElementInstance
import com.google.aiplugin.agents.tools.SettableApprovalProvider
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.intellij.mock.MockDumbService
import com.intellij.mock.MockProject
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.impl.DocumentWriteAccessGuard
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.SavingFileDocumentManager
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.createSmartPointer
import com.intellij.util.indexing.FileBasedIndexExtension
import java.awt.image.BufferedImage
import java.nio.file.Files
import javax.swing.SwingUtilities
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ComposePreviewAgentsTest {
  /** Answers each prompt with the next scripted content. */
  private class TestModel : Model {
    /**
     * Every prompt the model was sent, in order; agentRun clears it before each run.
     */
    val prompts = mutableListOf<Prompt>()
    val turns = ArrayDeque<Content>()
    override fun config() = ModelConfig(setOf(MimeType.PNG), 1000, 1000, false)
    /**
     * Records the prompt and emits the next scripted turn when collected; a run that asks for more
     * turns than were queued fails on removeFirst.
     */
    override fun generateContent(prompt: Prompt, config: GenerationConfig) = flow { prompts += prompt; emit(turns.removeFirst()) }
  }

  /**
   * Writes text under the root and loads it as a KtFile in a read action; the default text is the
   * GREETING source with its preview.
   */
  private fun kt(name: String, text: String = GREETING): KtFile {
    val path = root.resolve(name).apply { writeText(text) }
    return runReadAction { PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().refreshAndFindFileByPath("$path")!!) as KtFile }
  }

  /**
   * The single top-level function of that name, read in a read action; it fails if there is none
   * or there are several.
   */
  private fun KtFile.function(name: String) = runReadAction { declarations.filterIsInstance<KtNamedFunction>().single { it.name == name } }

  /**
   * A scripted model turn that asks the replace_text tool to swap oldText for newText in this
   * file.
   */
  private fun replace(file: KtFile, old: String, new: String) =
    Content.FunctionCall("replace_text", mapOf("absolutePath" to file.virtualFile.path, "oldText" to old, "newText" to new))

  /** Scripts the model's [turns], runs [start], and waits for the pinned session's answer to end. */
  private fun agentRun(vararg turns: Content, start: () -> Unit): List<SmlConversation> {
    // Entries of the pinned session, which is where the agent's conversation is read from.
    val pinned = project.getService(BotToolWindowService::class.java).pinnedSessionBuffer
    // Cleared along with the prompts, so the result and model.prompts hold only this run.
    pinned.clear()
    model.prompts.clear()
    model.turns += turns
    start()
    // Waits for the event thread to run what start posted, so the agent's jobs exist before they
    // are listed.
    SwingUtilities.invokeAndWait {}
    // A snapshot, so jobs started after this line are not waited for.
    val runs = scope.coroutineContext.job.children.toList()
    // The user approves each edit the agent asks for.
    while (runs.any { it.isActive }) {
      // Only tool calls whose approval provider is settable and currently asking are approved.
      pinned.state.value.filterIsInstance<SmlConversation.ToolCallChunk>()
        .mapNotNull { it.handler?.context?.userApprovalProvider as? SettableApprovalProvider }.filter { it.isAsking.value }
        .forEach { it.setDecision(UserApprovalProvider.ApprovalStatus.Approved) }
      // Polls every 20 ms until every listed job has ended.
      Thread.sleep(20)
    }
    return pinned.state.value
  }

  /**
   * A preview context on a one-model surface with an empty preview element instance, the file's
   * GreetingPreview and a 2 by 2 RGB image, which the prompts carry as the PNG blob.
   */
  private fun previewContext(file: KtFile) = NlDesignSurface(listOf(NlModel(null))).let { surface ->
    ComposePreviewActionContext(surface, surface.getSceneManager(surface.models.single())!!, PreviewElementInstance(null),
                                runReadAction { file.createSmartPointer() }, file.function("GreetingPreview"), BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB))
  }

  /**
   * All text chunks of all messages, joined by newlines; blobs and other chunks are left out.
   */
  private val Prompt.texts get() = messages.flatMap { it.chunks }.filterIsInstance<Prompt.TextChunk>().joinToString("\n") { it.text }

  @Test
  fun `a preview is generated for the chosen composable of a file without previews, the agent's edit landing in the file`() {
    // Cutting GREETING before @Preview leaves Greeting without any preview.
    val file = kt("Generate.kt", GREETING.substringBefore("@Preview"))
    val targets = runReadAction { getComposableMethodsIfNoPreviewsInFile(project, file) }
    assertEquals(listOf("Greeting"), targets.map { it.composableName })
    // The model first edits the file by appending GreetingPreview after Greeting's body, then
    // replies with a text.
    val entries = agentRun(replace(file, "Text(name)\n}\n", "Text(name)\n}\n\n@Preview\n@Composable\nfun GreetingPreview() {\n  Greeting(\"Android\")\n}\n"),
                           Content.TextContent("Added GreetingPreview.")) {
      // The data context answers only the project and virtual file keys, looked up by name, and
      // gives null for any other key.
      AgentBasedComposePreviewGenerator().generatePreviews(DataContext { mapOf(CommonDataKeys.PROJECT.name to project, CommonDataKeys.VIRTUAL_FILE.name to file.virtualFile)[it] }, targets)
    }
    val first = model.prompts.first()
    // The prompt template is indented, so each newline and the whitespace after it collapse to a
    // bare newline before searching.
    assertTrue("`function`:\n`Greeting`." in first.texts.replace(Regex("\n\\s+"), "\n"))
    // The target file is the only file that any chunk of the first prompt uses.
    assertEquals(listOf(file.virtualFile), first.messages.flatMap { m -> m.chunks.flatMap { it.filesUsed } })
    // Read from disk, so the edit was saved and not only applied to the document.
    assertTrue("fun GreetingPreview() {\n  Greeting(\"Android\")\n}" in root.resolve("Generate.kt").readText())
    // The conversation holds the generated request text followed by the model's reply.
    assertEquals(listOf("Generating preview for Greeting", "Added GreetingPreview."), entries.mapNotNull { (it as? SmlConversation.Request)?.text ?: (it as? SmlConversation.TextChunk)?.text })
  }

  @Test
  fun `transforming a preview sends the query, the preview's image and its file, and the model's edit is merged into the file`() {
    val file = kt("Transform.kt")
    agentRun(replace(file, "Text(name)", "Text(name, color = Color.Red)"), Content.TextContent("Done.")) {
      AgentInvokerImpl(project, previewContext(file)).invokeTransformPreviewAgent("Make the text red")
    }
    val first = model.prompts.first()
    // The first prompt names the preview function and quotes the user's query.
    assertTrue("`GreetingPreview`" in first.texts && "User request:\nMake the text red" in first.texts)
    // The preview's image is the only blob.
    assertEquals(listOf(MimeType.PNG), first.messages.flatMap { it.chunks }.filterIsInstance<Prompt.BlobChunk>().map { it.mimeType })
    val context = first.messages.filterIsInstance<Prompt.ContextMessage>().single().files.single()
    // The file is attached as user context, limited to GreetingPreview's text range.
    assertEquals(Triple(file.virtualFile, true, file.function("GreetingPreview").textRange), Triple(context.virtualFile, context.attachedByUser, context.range))
    assertTrue("Text(name, color = Color.Red)" in root.resolve("Transform.kt").readText())
  }

  @Test
  fun `matching a target image and turning a screenshot into code send both images or the screenshot, with the file as context`() {
    val file = kt("Match.kt")
    // A two-byte JPEG blob used as the target image.
    val target = Blob(byteArrayOf(1, 2), MimeType.JPEG)
    agentRun(Content.TextContent("Matched.")) { AgentInvokerImpl(project, previewContext(file)).invokeMatchUiToTargetImageAgent(target) }
    var blobs = model.prompts.single().messages.flatMap { it.chunks }.filterIsInstance<Prompt.BlobChunk>()
    // The blobs are the target, the preview image, then the target again, in that order.
    assertEquals(listOf(MimeType.JPEG, MimeType.PNG, MimeType.JPEG), blobs.map { it.mimeType })
    agentRun(Content.TextContent("Generated.")) { AgentInvokerImpl(project, null).invokeScreenToCodeAgent(target, file.virtualFile) }
    val prompt = model.prompts.single()
    blobs = prompt.messages.flatMap { it.chunks }.filterIsInstance<Prompt.BlobChunk>()
    // With no preview context there is no PNG, and the JPEG screenshot appears twice.
    assertEquals(listOf(MimeType.JPEG, MimeType.JPEG), blobs.map { it.mimeType })
    // The prompt names the file the action was invoked from.
    assertTrue("invoked this action from `Match.kt`" in prompt.texts)
    assertEquals(listOf(file.virtualFile), prompt.messages.filterIsInstance<Prompt.ContextMessage>().single().files.map { it.virtualFile })
  }

  @Test
  fun `fixing visual lint issues offers the lint tool and ask_user, no test tools, and the lint tool's report reaches the model`() {
    val file = kt("Lint.kt")
    // The model calls the lint tool for Greeting first, then answers once the tool's result comes
    // back.
    agentRun(Content.FunctionCall("visual_lint_service_tool", mapOf("composableName" to "Greeting", "filePath" to file.virtualFile.path)),
             Content.TextContent("No issues found.")) {
      AgentInvokerImpl(project, null).invokeFixVisualLintIssuesAgent("Greeting", file.virtualFile.path, emptyList(), "Fix the visual issues")
    }
    val names = model.prompts.first().functions.map { it.name }
    // The first prompt's tools include the lint tool and ask_user, and none of their names
    // contains test.
    assertTrue("visual_lint_service_tool" in names && "ask_user" in names && names.none { "test" in it })
    // The tool's report is the last message of the final prompt, sent as a function response.
    assertEquals(Prompt.FunctionResponseMessage("visual_lint_service_tool", "No visual lint issues found."), model.prompts.last().messages.last())
  }

  @Test
  fun `the preview's agents dropdown offers the agents whose flags are on, its lint fix running the lint agent on the preview`() {
    val flags = listOf("compose.preview.transform.ui.with.ai.agentic", "compose.preview.match.ui.agent", "compose.ui.check.fix.with.ai")
    // With none of the three flags set, there is no dropdown.
    assertEquals(null, GeminiStudioBotActionFactory().previewAgentsDropDownAction())
    flags.forEach { System.setProperty(it, "true") }
    // The children are read while the flags are set, and the properties are cleared even if that
    // read fails.
    val actions = try { GeminiStudioBotActionFactory().previewAgentsDropDownAction()!!.getChildren(null) } finally { flags.forEach(System::clearProperty) }
    // One action per flag, in this order.
    assertEquals(listOf("Transform UI with Gemini", "Match UI to Image", "Fix Visual Issues"), actions.map { it.templatePresentation.text })
    val file = kt("Dropdown.kt")
    // A preview instance pointing at GreetingPreview's body, so the action can find the composable
    // from the surface.
    val instance = PreviewElementInstance(runReadAction { (file.function("GreetingPreview").bodyExpression as PsiElement).createSmartPointer() })
    // The model answers the preview element instance key with that instance and gives null for any
    // other key.
    val surface = NlDesignSurface(listOf(NlModel({ if (it == PREVIEW_ELEMENT_INSTANCE.name) instance else null }, "GreetingPreview")))
    val data = DataContext { mapOf(CommonDataKeys.PROJECT.name to project, DesignerDataKeys.DESIGN_SURFACE.name to surface)[it] }
    // Runs the last action, Fix Visual Issues, as a popup invocation on this data.
    agentRun(Content.TextContent("No issues found.")) {
      (actions.last() as AnAiAction).performAiAction(AnActionEvent.createEvent(data, null, "ComposePreview", ActionUiKind.POPUP, null))
    }
    val prompt = model.prompts.single()
    // The lint agent took GreetingPreview as the composable name and was offered the lint tool.
    assertTrue("composable name: GreetingPreview" in prompt.texts && "visual_lint_service_tool" in prompt.functions.map { it.name })
  }

  @Test
  fun `fixing render issues numbers the issues and adds the hint of the first one`() {
    // An exception whose single stack frame is the constructor of a MainViewModel class.
    val viewModel = IllegalStateException("no factory").apply { stackTrace = arrayOf(StackTraceElement("com.example.MainViewModel", "<init>", null, 1)) }
    val issues = listOf(Issue("Render problem", "ViewModel not created", viewModel), Issue("Class cast", "", ClassCastException()))
    agentRun(Content.TextContent("Fixed.")) { AgentInvokerImpl(project, null).invokeFixRenderIssuesAgent(issues) }
    val texts = model.prompts.single().texts
    // Each issue gets a numbered heading, and the first issue's title and description are joined
    // with nothing between them.
    assertTrue("## Issue 1\n              Render problemViewModel not created" in texts && "## Issue 2" in texts)
    // The ViewModel hint drawn from the first issue is present, and the findActivity text is not.
    assertTrue("This appears to be a ViewModel-related error" in texts && "safe, recursive findActivity()" !in texts)
  }

  @Test
  fun `composables are offered only from files without previews, a multi-preview annotation counting as one`() {
    // GREETING already has a preview, so nothing is offered.
    assertEquals(emptyList<String>(), runReadAction { getComposableMethodsIfNoPreviewsInFile(project, kt("Previews.kt")) }.map { it.composableName })
    // APreview carries @Themes, an annotation class that is itself annotated with @Preview, so the
    // file counts as having a preview.
    val multi = "import androidx.compose.runtime.Composable\nimport androidx.compose.ui.tooling.preview.Preview\n\n@Preview\nannotation class Themes\n\n" +
      "@Composable\nfun A() {}\n\n@Themes\n@Composable\nfun APreview() = A()\n"
    assertEquals(emptyList<String>(), runReadAction { getComposableMethodsIfNoPreviewsInFile(project, kt("Multi.kt", multi)) }.map { it.composableName })
    // With no previews, the local composable and its enclosing one are both listed; helper, which
    // is not @Composable, is not.
    val plain = "import androidx.compose.runtime.Composable\n\n@Composable\nfun Outer() {\n  @Composable fun Inner() {}\n}\n\nfun helper() {}\n"
    assertEquals(listOf("Inner", "Outer"), runReadAction { getComposableMethodsIfNoPreviewsInFile(project, kt("Plain.kt", plain)) }.map { it.composableName })
  }

  @Test
  fun `in prompts blank lint inputs read UNKNOWN, predefined issues are listed with their files, and files are refused while sharing is off`() {
    val file = kt("Rules.kt")
    val issue = VisualLintRenderIssue("Small touch target", "The button is 24dp.", listOf(file.virtualFile))
    val user = buildPrompt(project) { userMessage { text("Fix it", emptyList()) } }
    // The agent gets a blank composable name and a blank file path.
    val prompt = FixVisualLintIssuesAgent("", "", listOf(issue)).buildAgentPrompt(InvocationContext(project), user)
    // Blank inputs read UNKNOWN, and each predefined issue is numbered with the names of its
    // files.
    assertTrue("- composable name: UNKNOWN\n - file path: UNKNOWN" in prompt.texts && "1. Small touch target: The button is 24dp.\n   Files: Rules.kt" in prompt.texts)
    // settings is the registered service instance, so this switch reaches the agents directly.
    settings.contextSharingMode = ContextSharingMode.NeverShare
    try {
      // With sharing off, building the lint prompt for an issue that carries a file throws.
      assertThrows(IllegalStateException::class.java) { FixVisualLintIssuesAgent("A", "B", listOf(issue)).buildAgentPrompt(InvocationContext(project), user) }
      // The render issue agent, given an issue with no files, still builds its two messages.
      assertEquals(2, FixRenderIssueAgent(project, listOf(Issue("x", "y")), emptySet()).buildPrompt(user).messages.size)
    } finally {
      // Restored because settings is shared by every test in the class.
      settings.contextSharingMode = ContextSharingMode.AlwaysShare
    }
  }

  companion object {
    private const val GREETING = "import androidx.compose.material3.Text\nimport androidx.compose.runtime.Composable\nimport androidx.compose.ui.tooling.preview.Preview\n\n" +
      "@Composable\nfun Greeting(name: String) {\n  Text(name)\n}\n\n@Preview\n@Composable\nfun GreetingPreview() {\n  Greeting(\"Android\")\n}\n"
    private val disposable = Disposer.newDisposable()
    /**
     * The one scripted model behind every agent run.
     */
    private val model = TestModel()
    private val root = Files.createTempDirectory("proj").toRealPath()
    /**
     * SupervisorJob keeps one failing run from cancelling the scope; agentRun waits on this
     * scope's children.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * The same instance is registered as the settings service, so tests can change the sharing
     * mode on it.
     */
    private val settings = StudioBotAppSettings().apply { contextSharingMode = ContextSharingMode.AlwaysShare }
    private val project: MockProject

    /**
     * A ready provider over the scripted model; reading its error handler throws, so any error
     * path fails the test.
     */
    private val provider = object : ReadyProvider(model) {
      override val errorHandler: ErrorHandler get() = error("no errors")
    }


    init {
      System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
      // Enables the agent feature property for the whole JVM.
      System.setProperty("studio.bot.is.agent.enabled", "true")
      root.resolve(".git").createDirectories()
      val env = KotlinCoreEnvironment.createForProduction(disposable, CompilerConfiguration(), EnvironmentConfigFiles.JVM_CONFIG_FILES)
      val app = env.projectEnvironment.environment
      app.registerFileType(PlainTextFileType.INSTANCE, "aiexclude")
      // The default document manager is unregistered first so the saving one can take its key; the
      // tests read agent edits back from disk.
      app.application.picoContainer.unregisterComponent(FileDocumentManager::class.java.name)
      app.registerApplicationService(FileDocumentManager::class.java, SavingFileDocumentManager())
      // The core's application drops what is posted to the event thread; the host's posts it.
      val core = ApplicationManager.getApplication()
      hostApplication(disposable)
      val area = core.extensionArea
      // Each point is declared by name, and the extensions listed after the class are the
      // aiexclude index, the scripted provider and an LlmAgent.
      area.point(disposable, FileBasedIndexExtension.EXTENSION_POINT_NAME.name, FileBasedIndexExtension::class.java, AiExcludeIndex())
      area.point(disposable, DocumentWriteAccessGuard.EP_NAME.name, DocumentWriteAccessGuard::class.java)
      area.point(disposable, AiCodeEditingActionListener.EP_NAME.name, AiCodeEditingActionListener::class.java)
      area.point(disposable, ModelProvider.EP_NAME.name, ModelProvider::class.java, provider)
      area.point(disposable, MetricsReporter.EP_NAME.name, MetricsReporter::class.java)
      area.point(disposable, ChatContextProvider.EP_NAME.name, ChatContextProvider::class.java)
      area.point(disposable, Agent.EP_NAME.name, Agent::class.java, LlmAgent())
      app.registerApplicationService(StudioBotFlags::class.java, doNothingProxy<StudioBotFlags>())
      app.registerApplicationService(StudioBot::class.java, StudioBot())
      app.registerApplicationService(StudioBotAppSettings::class.java, settings)
      // One drawer persister is both registered as a service and handed to the history manager.
      val drawer = ContextDrawerPersister()
      app.registerApplicationService(ContextDrawerPersister::class.java, drawer)
      val historyFolder = Files.createTempDirectory("history")
      // Each history is stored in a temp folder, in a file named by its id plus .bin.
      app.registerApplicationService(HistoryManager::class.java, HistoryManagerImpl(CoroutineScope(Dispatchers.Default), { historyFolder.resolve("$it.bin") }, drawer))
      app.registerApplicationService(BotModel::class.java, BotModelImpl())
      project = env.project as MockProject
      project.setBaseDir(LocalFileSystem.getInstance().findFileByPath(root.toString()))
      // Registers a mock dumb service only when the environment has none.
      if (project.getService(DumbService::class.java) == null) project.registerService(DumbService::class.java, MockDumbService(project))
      project.registerService(AiExcludeService::class.java, AiExcludeServiceImpl(project))
      // The tool window service runs on scope, so agent runs become the scope's children.
      project.registerService(BotToolWindowService::class.java, BotToolWindowServiceImpl(project, scope))
      project.registerService(FileEditorManager::class.java, noFileEditors())
    }

    /**
     * Disposes the shared environment after all tests.
     */
    @JvmStatic @AfterAll fun dispose() = Disposer.dispose(disposable)
  }
}
