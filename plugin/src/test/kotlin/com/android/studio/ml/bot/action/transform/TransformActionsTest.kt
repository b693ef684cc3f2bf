/*
 * Checks the editor actions that send selected code to the model, either to rewrite it into a diff
 * or to hand it to the chat. The companion builds a single mock project over a temporary directory
 * holding Main.kt, registers the services and extension points the actions reach, and swaps in a
 * diff manager that records requests and an action manager that records toolbar groups.
 * `TestModel` answers each prompt with the next scripted text and keeps every prompt, so tests
 * compare both what was sent and what came back. `perform` runs an action as the host does and
 * waits for the diff it opens; `toolbar` and `tab` let a test press that diff's buttons. The model
 * queue, recorded diffs, toolbars and closed names persist across tests, so tests measure from
 * counts taken before acting.
 */
package com.android.studio.ml.bot.action.transform

import com.android.studio.ml.ReadyProvider
import com.android.studio.ml.doNothingProxy
import com.android.studio.ml.AndroidPluginServices
import com.android.studio.ml.ErrorHandler
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.PlainProjectServices
import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.BotToolWindowServiceImpl
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.action.CodeSelectionExtractor
import com.android.studio.ml.bot.action.JvmCodeMerger
import com.android.studio.ml.bot.action.SuggestImprovementsAction
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.context.ChatContextProvider
import com.android.studio.ml.bot.diff.HistoryBrowseAction
import com.android.studio.ml.bot.parse.CodeBlockParser
import com.android.studio.ml.bot.parse.JvmCodeBlockParser
import com.android.studio.ml.noFileEditors
import com.android.studio.ml.point
import com.android.studio.ml.templates.PromptLibraryActionGroup
import com.android.studio.ml.templates.PromptTemplate
import com.android.studio.ml.templates.PromptTemplatesManager
import com.android.studio.ml.vcs.ProjectCoroutineScope
import com.android.tools.idea.studiobot.AiExcludeService
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ModelConfig
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.diff.DiffManager
import com.intellij.diff.contents.DocumentContent
import com.intellij.diff.editor.DiffVirtualFile
import com.intellij.diff.requests.DiffRequest
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.diff.util.DiffUserDataKeysEx
import com.intellij.mock.MockDumbService
import com.intellij.mock.MockProject
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.SelectionModel
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.impl.DocumentWriteAccessGuard
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.PlainPomModel
import com.intellij.pom.PomModel
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiManager
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.codeStyle.CodeStyleManager
import com.intellij.psi.codeStyle.PlainCodeStyleManager
import com.intellij.psi.impl.source.tree.TreeCopyHandler
import java.awt.Component
import java.awt.Point
import java.awt.event.InputEvent
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JPanel
import kotlin.io.path.writeText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.jetbrains.kotlin.idea.references.NameReferences
import org.jetbrains.kotlin.psi.KotlinReferenceProvidersService
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TransformActionsTest {
  /** Answers each prompt with the next scripted text. */
  private class TestModel : Model {
    /**
     * Read by the test thread while the model's flow may be collected on another thread, hence a
     * thread-safe list.
     */
    val prompts = CopyOnWriteArrayList<Prompt>()
    /**
     * Consumed one per prompt in order; a prompt with no queued answer makes `removeFirst` throw
     * inside the flow.
     */
    val answers = ArrayDeque<String>()
    override fun config() = ModelConfig(emptySet(), 1000, 1000, false)
    /**
     * Records the prompt before taking the answer, so a prompt is kept even when no answer is
     * queued.
     */
    override fun generateContent(prompt: Prompt, config: GenerationConfig) = flow { prompts += prompt; emit(Content.TextContent(answers.removeFirst())) }
  }

  /** An editor over [file] with [selection] selected and the caret at its end. */
  private class TestEditor(override val project: MockProject, override val virtualFile: VirtualFile, selection: TextRange) : EditorImpl() {
    /**
     * The same PSI-backed document that the test's `document` property reads and that Accept
     * writes.
     */
    override val document = PsiDocumentManager.getInstance(project).getDocument(PsiManager.getInstance(project).findFile(virtualFile)!!)!!
    override val component = JPanel()
    override val contentComponent = JPanel()
    override val isDisposed = false
    override val lineHeight = 10
    override fun offsetToXY(offset: Int) = Point()
    override val caretModel = object : CaretModel {
      // The caret sits at the selection's end.
      override val offset = selection.endOffset
      override fun addCaretListener(listener: CaretListener) {}
      override fun removeCaretListener(listener: CaretListener) {}
    }
    override val selectionModel = object : SelectionModel {
      override val selectionStart = selection.startOffset
      override val selectionEnd = selection.endOffset
      // The selected text is cut from the document as it was when this editor was built.
      override val selectedText = selection.substring(document.text)
      override fun setSelection(startOffset: Int, endOffset: Int) {}
    }
  }

  /**
   * Looked up again on each access, refreshing the file system so the file is found.
   */
  private val file get() = LocalFileSystem.getInstance().refreshAndFindFileByPath("$root/Main.kt")!!
  private val document get() = PsiDocumentManager.getInstance(project).getDocument(PsiManager.getInstance(project).findFile(file)!!)!!
  /**
   * Starts at offset 12, just past "fun a() = 1\n", and spans 11 characters, so it covers "fun b()
   * = 2" without its line break.
   */
  private val selection = TextRange.from(12, 11)

  init {
    // Each test instance sets the file text again, undoing what an earlier test's Accept wrote.
    WriteCommandAction.runWriteCommandAction(project) { document.setText("fun a() = 1\nfun b() = 2\n") }
  }

  /**
   * Answers data keys by name from a fresh map, with a new editor per event; the file editor is
   * null unless a diff tab is passed.
   */
  private fun event(action: AnAction, editor: FileEditor? = null, selected: TextRange = selection) = AnActionEvent.createEvent(action, DataContext {
    mapOf(CommonDataKeys.PROJECT.name to project, CommonDataKeys.EDITOR.name to TestEditor(project, file, selected),
          CommonDataKeys.VIRTUAL_FILE.name to file, PlatformCoreDataKeys.FILE_EDITOR.name to editor)[it]
  }, null, "EditorPopup", ActionUiKind.NONE, null)

  /** Waits for the diff after the first [count]. */
  private fun diffAfter(count: Int): SimpleDiffRequest {
    // Polls up to 100 times, 100 ms apart, and returns the newest diff once more than `count` have
    // been recorded; otherwise it fails with "no diff".
    repeat(100) { if (diffs.size > count) return diffs.last() as SimpleDiffRequest else Thread.sleep(100) }
    error("no diff")
  }

  /** Runs [action] as the host does, and returns the diff it opens. */
  private fun perform(action: AnAction, editor: FileEditor? = null, selected: TextRange = selection): SimpleDiffRequest {
    // Counts the recorded diffs first, so a diff from an earlier step cannot be taken for this
    // one.
    val count = diffs.size
    val e = event(action, editor, selected).also { action.update(it) }
    // Fails with the action's text when its update left it disabled or hidden.
    check(e.presentation.isEnabledAndVisible) { "${action.templateText} is off" }
    action.actionPerformed(e)
    return diffAfter(count)
  }

  /** The toolbar of a new viewer of [request]. */
  private fun toolbar(request: DiffRequest) = request.getUserData(DiffUserDataKeysEx.FORCE_DIFF_TOOL)!!.createComponent(project, request).let {
    it.init()
    toolbars.last().getChildren(null).associateBy { a -> a.templateText }
  }

  /** The editor tab of [request]. */
  private fun tab(request: DiffRequest) = object : FileEditor {
    override val component = JPanel()
    override val file = DiffVirtualFile(request)
    override val name = "Diff"
    override fun dispose() {}
  }

  /**
   * The right-hand side of the diff, the text with the answer merged in.
   */
  private val SimpleDiffRequest.proposed get() = (contents[1] as DocumentContent).document.text

  /**
   * Flattens each message to its chunks' strings; a chunk that is neither text nor code throws a
   * cast exception.
   */
  private fun Prompt.texts() = messages.map { m -> m.chunks.map { (it as? Prompt.TextChunk)?.text ?: (it as Prompt.CodeChunk).code } }

  @Test
  fun `comment, document and simplify send the selection with their instructions, and the code answered replaces it in a diff`() {
    // Sets the code-actions property to "cleanup" for the three actions below; it is not cleared
    // afterwards.
    System.setProperty("studiobot.code-actions", "cleanup")
    for ((action, prefix) in listOf(CommentCodeAction() to "Add comments to the following code:", DocumentCodeAction() to "Add KDoc documentation to the following code:",
                                    SimplifyCodeAction() to SimplifyCodeAction.queryPrefix)) {
      // The answer arrives inside a Kotlin fence, and the fence lines do not reach the proposed
      // text.
      model.answers += "```kotlin\n// Two.\nfun b() = 2\n```"
      val diff = perform(action)
      // The selected "fun b() = 2" is replaced by the comment and code, while the text around the
      // selection is kept unchanged.
      assertEquals("fun a() = 1\n// Two.\nfun b() = 2\n" to setOf("Back", null, "Forward", "Refine...", "Regenerate", "Accept", "Reject", "Collapse Unchanged Fragments", "Soft-Wrap"),
                   diff.proposed to toolbar(diff).keys)
      // The first message holds the action's preamble, or "" when there is none; the second holds
      // the prefix, then the selected code.
      assertEquals(listOf(listOf(action.getPreamble(MimeType.KOTLIN) ?: ""), listOf(prefix, "fun b() = 2")), model.prompts.last().texts())
    }
  }

  @Test
  fun `a transform of whole lines keeps their last line break, and its diff is made again from its history`() {
    model.answers += "```kotlin\n// Two.\nfun b() = 2\n```"
    // The range now spans 12 characters, taking in the line break, yet the unfenced answer is
    // merged without losing it.
    val diff = perform(CommentCodeAction(), selected = TextRange.from(12, 12))
    assertEquals("fun a() = 1\n// Two.\nfun b() = 2\n", diff.proposed)
    // An answer with no fence at all is taken as code.
    model.answers += "// Again.\nfun b() = 2"
    // Regenerate is run with the first diff's tab as the file editor and sends the same
    // instruction and code again.
    val again = perform(toolbar(diff).getValue("Regenerate"), tab(diff))
    assertEquals(listOf("Add comments to the following code:", "fun b() = 2"), model.prompts.last().texts()[1])
    assertEquals("fun a() = 1\n// Again.\nfun b() = 2\n", again.proposed)
  }

  @Test
  fun `a custom transform's diff is made again, goes back in its history, and accepting it writes the file`() {
    val count = diffs.size
    model.answers += "fun c() = 3"
    val pointer = SmartPointerManager.createPointer(PsiManager.getInstance(project).findFile(file)!!)
    // Runs a custom instruction over the selection directly through the transformer, with the JVM
    // merger and the shared disposable.
    CodeTransformer().transformAndShowDiff(TransformRequest.Initial("Rename b to c", "fun b() = 2", pointer, selection), JvmCodeMerger(), disposable)
    val first = diffAfter(count)
    // The third message opens a Kotlin fence, so the answer continues as code from there.
    assertEquals(listOf(listOf("You are an expert Android programmer knowledgeable in Kotlin and Java.\nYou follow all the best coding practices."),
                        listOf("Rename b to c", "fun b() = 2"), listOf("```kotlin\n")), model.prompts.last().texts())
    assertEquals("fun a() = 1\nfun c() = 3\n", first.proposed)

    // Text after the closing fence is dropped from the merged result.
    model.answers += "fun c() = 4\n```\nThe code goes on past its closing fence."
    val again = perform(toolbar(first).getValue("Regenerate"), tab(first))
    assertEquals("fun a() = 1\nfun c() = 4\n", again.proposed)
    // Regenerating closed one editor, which the stub file editor manager recorded under the name
    // Main.kt.
    assertEquals(listOf("Main.kt"), closed)
    val browse = toolbar(again).values.single { it is HistoryBrowseAction }
    // The history browser labels this second entry with its number and the instruction.
    assertEquals("2. *Rename b to c", event(browse).also { browse.update(it) }.presentation.text)

    // Back brings up the same request object as the first diff.
    assertEquals(first, perform(toolbar(again).getValue("Back"), tab(again)))
    // Accepting from the first diff's tab writes that diff's proposed text into the file's
    // document.
    toolbar(first).getValue("Accept").actionPerformed(event(browse, tab(first)))
    assertEquals("fun a() = 1\nfun c() = 3\n", document.text)
  }

  @Test
  fun `an editor chat action hands its prompt, the selected code after its preamble and prefix, to the chat's timeline`() = runBlocking {
    // The collector starts undispatched, so it is subscribed before the action emits its request.
    val requests = project.getService(BotToolWindowService::class.java).sendQueryRequests
    val sent = async(start = CoroutineStart.UNDISPATCHED) { requests.first() }
    SuggestImprovementsAction().let { it.actionPerformed(event(it)) }
    val request = sent.await()
    // The chat shows the prefix, a line break and the selected code inside a fence.
    assertEquals("${SuggestImprovementsAction.QUERY_PREFIX}\n```\nfun b() = 2\n```", request.displayText)
    // Across all messages, the first three chunks are the preamble, the prefix and the selected
    // code.
    assertEquals(listOf(SuggestImprovementsAction.PREAMBLE, SuggestImprovementsAction.QUERY_PREFIX, "fun b() = 2"),
                 request.prompt.messages.flatMap { m -> m.chunks.map { (it as? Prompt.TextChunk)?.text ?: (it as Prompt.CodeChunk).code } }.take(3))
  }

  @Test
  fun `a prompt library template is sent to the chat with the selection and the file in place of its macros`() = runBlocking {
    val group = PromptLibraryActionGroup()
    assertTrue(event(group).also { group.update(it) }.presentation.isEnabledAndVisible)
    // The group's children come from the template list registered below, which holds only
    // "Explain".
    val template = group.getChildren(event(group)).single { it.templateText == "Explain" }
    val requests = project.getService(BotToolWindowService::class.java).sendQueryRequests
    val sent = async(start = CoroutineStart.UNDISPATCHED) { requests.first() }
    template.actionPerformed(event(template))
    // The template's macros become the selection, "fun b() = 2", and the whole file text.
    assertEquals("Explain fun b() = 2 in fun a() = 1\nfun b() = 2\n", withTimeout(10000) { sent.await() }.displayText)
  }

  @Test
  fun `without context sharing nothing reaches the model, and the query waits in the chat`() {
    // The settings object is shared, so `finally` restores AlwaysShare for the other tests.
    settings.contextSharingMode = ContextSharingMode.NeverShare
    try {
      val prompts = model.prompts.size
      CommentCodeAction().let { it.actionPerformed(event(it)) }
      // No prompt was added, so nothing reached the model.
      assertEquals(prompts, model.prompts.size)
      assertEquals("Add comments to the following code:\n```\nfun b() = 2\n```",
                   runBlocking { project.getService(BotToolWindowService::class.java).stageQueryRequests.first() }.query)
    } finally {
      settings.contextSharingMode = ContextSharingMode.AlwaysShare
    }
  }

  companion object {
    private val disposable = Disposer.newDisposable()
    private val root = Files.createTempDirectory("proj").toRealPath()
    private val model = TestModel()
    private val diffs = CopyOnWriteArrayList<DiffRequest>()
    private val closed = CopyOnWriteArrayList<String>()
    private val toolbars = CopyOnWriteArrayList<ActionGroup>()
    /**
     * Registered below as the application's settings service, so tests that change this object
     * change what the actions read.
     */
    private val settings = StudioBotAppSettings().apply { contextSharingMode = ContextSharingMode.AlwaysShare }
    private val project: MockProject

    private val provider = object : ReadyProvider(model) {
      // Any path that asks this provider for its error handler fails the test with "no errors".
      override val errorHandler: ErrorHandler get() = error("no errors")
    }


    init {
      System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
      root.resolve("Main.kt").writeText("fun a() = 1\nfun b() = 2\n")
      val env = KotlinCoreEnvironment.createForProduction(disposable, CompilerConfiguration(), EnvironmentConfigFiles.JVM_CONFIG_FILES)
      project = env.project as MockProject
      project.setBaseDir(LocalFileSystem.getInstance().findFileByPath(root.toString()))
      project.registerService(CodeStyleManager::class.java, PlainCodeStyleManager(project))
      project.registerService(PomModel::class.java, PlainPomModel())
      // The existing component is removed first so the name-based references service can be
      // registered under the same key.
      project.picoContainer.unregisterComponent(KotlinReferenceProvidersService::class.java.name)
      project.registerService(KotlinReferenceProvidersService::class.java, NameReferences())
      project.registerService(AiExcludeService::class.java, doNothingProxy<AiExcludeService>())
      project.registerService(BotToolWindowService::class.java, BotToolWindowServiceImpl(project, CoroutineScope(Dispatchers.Default)))
      project.registerService(FileEditorManager::class.java, noFileEditors(onClose = { closed += it.name }))
      // A mock dumb service is added only when the environment has none.
      if (project.getService(DumbService::class.java) == null) project.registerService(DumbService::class.java, MockDumbService(project))
      val area = ApplicationManager.getApplication().extensionArea
      area.point(disposable, "com.intellij.treeCopyHandler", TreeCopyHandler::class.java)
      area.point(disposable, DocumentWriteAccessGuard.EP_NAME.name, DocumentWriteAccessGuard::class.java)
      area.point(disposable, "com.android.sml.codeSelectionExtractor", CodeSelectionExtractor::class.java)
      area.point(disposable, ChatContextProvider.EP_NAME.name, ChatContextProvider::class.java)
      // Only a few points get an extension here, such as the JVM code block parser; the others are
      // declared empty.
      area.point(disposable, "com.android.sml.codeBlockParser", CodeBlockParser::class.java, JvmCodeBlockParser())
      area.point(disposable, "com.android.sml.androidPluginServices", AndroidPluginServices::class.java, PlainProjectServices())
      area.point(disposable, MetricsReporter.EP_NAME.name, MetricsReporter::class.java)
      area.point(disposable, ModelProvider.EP_NAME.name, ModelProvider::class.java, provider)
      val app = env.projectEnvironment.environment
      app.registerApplicationService(StudioBotFlags::class.java, doNothingProxy<StudioBotFlags>(answer = true))
      app.registerApplicationService(StudioBot::class.java, StudioBot())
      app.registerApplicationService(StudioBotAppSettings::class.java, settings)
      app.registerApplicationService(JvmCodeMerger::class.java, JvmCodeMerger())
      app.registerApplicationService(PromptTemplatesManager.AppPromptPromptTemplatesManager::class.java, PromptTemplatesManager.AppPromptPromptTemplatesManager()
        .apply { state.prompts = mutableListOf(PromptTemplate("Explain", "Explain \$SELECTION in \$CURRENT_FILE", enabled = true)) })
      project.registerService(PromptTemplatesManager.ProjectPromptPromptTemplatesManager::class.java, PromptTemplatesManager.ProjectPromptPromptTemplatesManager(project))
      project.registerService(PromptTemplatesManager::class.java, PromptTemplatesManager(project))
      project.registerService(ProjectCoroutineScope::class.java, ProjectCoroutineScope())
      // Records every diff instead of showing it; `diffAfter` reads this list.
      app.registerApplicationService(DiffManager::class.java, object : DiffManager() {
        override fun showDiff(project: Project?, request: DiffRequest) { diffs += request }
      })
      // Returns null for every action lookup and records each toolbar's group, which `toolbar`
      // reads as the newest entry.
      app.registerApplicationService(ActionManager::class.java, object : ActionManager() {
        override fun getAction(id: String) = null
        override fun getId(action: AnAction) = null
        override fun registerAction(id: String, action: AnAction) {}
        override fun unregisterAction(id: String) {}
        override fun replaceAction(id: String, action: AnAction) {}
        override fun perform(action: AnAction, place: String, component: Component?, inputEvent: InputEvent?) {}
        override fun createActionToolbar(place: String, group: ActionGroup, horizontal: Boolean) = object : ActionToolbar {
          override val component = JPanel()
          override var targetComponent: JComponent? = null
        }.also { toolbars += group }
      })
    }

    /**
     * Releases the environment and every extension point registered under the shared disposable
     * once all tests have run.
     */
    @JvmStatic @AfterAll fun dispose() = Disposer.dispose(disposable)
  }
}
