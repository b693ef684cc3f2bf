/*
 * Drives the Compose chat timeline end to end against a Kotlin compiler environment and a scripted
 * model. The companion init writes Main.kt, Other.kt and a PNG under a temporary root, then
 * registers extension points and application and project services. These include a flags proxy
 * that turns on three features, a file-backed HistoryManagerImpl and TestProvider wrapping the
 * shared TestModel, so controllers, the collector and the tool window service run as real
 * implementations. The tests share the model, history and scope. Each clears the history for its
 * mode, queues answers or function calls on TestModel, then polls with await, since the timeline
 * and history change on background coroutines. The instance init empties the recorded prompts, so
 * each test counts only its own.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.ReadyProvider
import com.android.studio.ml.noFileEditors
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.key.Key
import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.AndroidPluginServices
import com.android.studio.ml.ErrorHandler
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModelError
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.PlainProjectServices
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata.Companion.NONE
import com.android.studio.ml.aiexclude.AiExcludeIndex
import com.android.studio.ml.api.AiExcludeServiceImpl
import com.android.studio.ml.bot.BotModel
import com.android.studio.ml.bot.BotModelImpl
import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.BotToolWindowServiceImpl
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.agents.tools.ReplaceFileTextByPathChatTool
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.commands.CommandInterpreter
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.context.ChatContextProvider
import com.android.studio.ml.bot.context.ChatContextProvider.Companion.ContextDrawerDisplayInfo
import com.android.studio.ml.bot.history.HistoryManager
import com.android.studio.ml.bot.history.HistoryManagerImpl
import com.android.studio.ml.bot.parse.CodeBlockParser
import com.android.studio.ml.bot.parse.JvmCodeBlockParser
import com.android.studio.ml.bot.Attachment as BotAttachment
import com.android.studio.ml.bot.ui.compose.ComposeAttachment
import com.android.studio.ml.bot.ui.compose.ComposeAttachmentService
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerPersister
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.android.studio.ml.bot.ui.compose.timeline.querybox.CompletionPopupItem
import com.android.studio.ml.bot.ui.compose.timeline.querybox.FileReferenceLookupProvider
import com.android.studio.ml.bot.ui.compose.timeline.querybox.ReferenceLookupProvider
import com.android.studio.ml.point
import com.android.studio.ml.templates.PromptTemplatesManager
import com.android.studio.ml.templates.PromptTemplatesManager.AppPromptPromptTemplatesManager
import com.android.studio.ml.templates.PromptTemplatesManager.ProjectPromptPromptTemplatesManager
import com.android.tools.idea.studiobot.AiExcludeService
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ModelConfig
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.tools.search.FindFilesByNameSubstringTool
import com.intellij.mock.MockDumbService
import com.intellij.mock.MockProject
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.impl.DocumentWriteAccessGuard
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.impl.source.tree.TreeCopyHandler
import com.intellij.util.indexing.FileBasedIndexExtension
import java.lang.reflect.Proxy
import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.ui.icon.IntelliJIconKey
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ComposeTimelineTest {
  /** Answers each prompt with the next scripted call, else the next scripted text. */
  private class TestModel : Model {
    /**
     * Records every prompt, appended only when the returned flow is collected, not when
     * generateContent is called.
     */
    val prompts = mutableListOf<Prompt>()
    /**
     * Queued function calls are emitted before any text answer.
     */
    val calls = ArrayDeque<Content.FunctionCall>()
    /**
     * removeFirst throws on an empty queue, so a test must queue one text answer for each reply it
     * expects from the model.
     */
    val answers = ArrayDeque<String>()
    /**
     * Read each time config() is called, so the first test can flip it between checks and expect
     * link handling to follow.
     */
    var linksSanitized = false
    override fun config() = ModelConfig(emptySet(), 1000, 1000, false, linksSanitized)
    override fun generateContent(prompt: Prompt, config: GenerationConfig) = flow {
      prompts += prompt
      // Each collection emits exactly one chunk: the next queued call if there is one, otherwise
      // the next answer.
      emit(calls.removeFirstOrNull() ?: Content.TextContent(answers.removeFirst()))
    }
  }

  /**
   * ReadyProvider around the scripted model. Its error handler turns any throwable into a
   * ModelError.Error carrying the throwable's message, and maps no keys to actions.
   */
  private class TestProvider(model: TestModel) : ReadyProvider(model) {
    override val errorHandler = object : ErrorHandler {
      override fun convertExceptionToModelError(t: Throwable, errorSource: ErrorHandler.ErrorSource) = ModelError.Error("Model failed", "${t.message}", emptyList())
      override fun convertKeysToActions(keys: List<String>) = emptyList<AnAction>()
    }
  }

  /** Offers Other.kt as context, in the context drawer. */
  private object OtherFileContext : ChatContextProvider {
    override val contextDrawerDisplayInfo = ContextDrawerDisplayInfo("Other file", IntelliJIconKey("", "", javaClass), true)
    /**
     * Returns Other.kt on every call, whatever excludeFiles says, marked as not attached by the
     * user. The context test expects it first in the prompt until it is toggled off in the drawer.
     */
    override suspend fun getContext(project: Project, excludeFiles: Boolean) = listOf(Attachment.TextFile(root.resolve("Other.kt"), attachedByUser = false))
  }

  private fun await(condition: () -> Boolean) {
    // Polls every 20 ms for up to 20 seconds; after that, check throws IllegalStateException with
    // "Timed out".
    val end = System.currentTimeMillis() + 20_000
    // The timeline's lists change on other threads while the condition reads them.
    while (!runCatching(condition).getOrDefault(false)) {
      check(System.currentTimeMillis() < end) { "Timed out" }
      Thread.sleep(20)
    }
  }

  /**
   * Counts finished replies as EndOfMessage entries in the chat history. A locally answered slash
   * command counts too, which is why the query test waits for three.
   */
  private fun answers() = history.getHistory(ResponseMode.Chat).count { it is SmlConversation.EndOfMessage }

  /**
   * Joins the raw markdown of UnifiedMarkdown chunks and the text of Text chunks; any other chunk
   * kind, such as a tool call, adds nothing.
   */
  private fun ComposeMessage.text() = chunks.joinToString("") { (it as? ComposeChunk.UnifiedMarkdown)?.rawMarkdown ?: (it as? ComposeChunk.Text)?.text ?: "" }

  /**
   * File names from every context message in the prompt, in message order.
   */
  private fun contextFiles(prompt: Prompt) = prompt.messages.filterIsInstance<Prompt.ContextMessage>().flatMap { it.files }.map { it.virtualFile.name }

  @Test
  fun `an answer's markdown and code merge into one markdown, its finished code block gets actions, a tool call takes its response, and links stay only where the model sanitizes them`() {
    val collector = SmlConversationCollector({ ImageBitmap(1, 1) })
    val messages = mutableListOf<ComposeMessage>()
    // Collection runs on the shared background scope, so messages grows on another thread and
    // reads go through await.
    scope.launch { collector.newMessagesFlow.collect { messages += it } }
    val tool = FindFilesByNameSubstringTool()
    val args = mapOf("nameSubstring" to "Main")
    runBlocking {
      // One request, then an answer: text with a link, a Kotlin fence split into "fun a() =" and "
      // 1\n", more text, a tool call with its response, and the end of the message.
      listOf(
        SmlConversation.Request("Show"), SmlConversation.TextChunk("See [docs](https://example.com):"),
        SmlConversation.CodeChunk("fun a() =", NONE, MimeType.KOTLIN), SmlConversation.CodeChunk(" 1\n", NONE, MimeType.KOTLIN), SmlConversation.TextChunk("Done."),
        SmlConversation.ToolCallChunk(tool, args, NONE), SmlConversation.ToolCallResponseChunk(tool, args, "Main.kt", NONE), SmlConversation.EndOfMessage(NONE),
      ).forEach { collector.onConversationEvent(it, ProjectProvider.wrap(project)) }
    }
    // The answer is message 1; its first chunk is the merged markdown, and that chunk's second
    // inner chunk is the code. Safe calls return null until collection gets that far, rather than
    // throwing.
    fun code() = ((messages.getOrNull(1)?.chunks?.firstOrNull() as? ComposeChunk.UnifiedMarkdown)?.chunks?.getOrNull(1) as? ComposeChunk.Code)
    await { code()?.isFinished == true }
    // The answer has exactly two chunks: the merged markdown and the tool call.
    val (markdown, toolCall) = messages[1].chunks
    // The paragraph keeps only the link label, "See docs:", and the two code chunks join into a
    // single block "fun a() = 1".
    assertEquals(listOf("See docs:", "fun a() = 1", "Done."), (markdown as ComposeChunk.UnifiedMarkdown).markdownBlocks.map {
      (it as? MarkdownBlock.Paragraph)?.text?.text ?: (it as MarkdownBlock.CodeBlock).content
    })
    assertEquals("fun a() = 1\n", code()!!.code.text)
    // Only these three actions are expected for the finished code block, in this order.
    assertEquals(listOf(ChunkAction.InsertAtCursor::class, ChunkAction.InsertIntoNewFile::class, ChunkAction.ScratchFile::class), code()!!.actions.map { it::class })
    // The tool call chunk takes its response from the ToolCallResponseChunk that followed it.
    assertEquals("Main.kt", (toolCall as ComposeChunk.ToolCall<*>).response)
    // EndOfMessage ends the answer's in-progress state.
    assertEquals(false, messages[1].inProgress.value)

    // Counts link annotations across the whole text of the single paragraph the processor returns.
    fun links(text: String) = (collector.markdownProcessor.processMarkdownDocument(text).single() as MarkdownBlock.Paragraph).text.getLinkAnnotations(0, text.length).size
    model.linksSanitized = true
    // When the model reports sanitized links, an https link is kept.
    assertEquals(1, links("[docs](https://example.com)"))
    // An image in a kept link is dropped too, its title left in its place.
    assertEquals("Logo", (collector.markdownProcessor.processMarkdownDocument("[![logo](x.png \"Logo\")](https://example.com)").single() as MarkdownBlock.Paragraph).text.text)
    model.linksSanitized = false
    // Without sanitizing, the https link is dropped while the file link is kept.
    assertEquals(listOf(0, 1), listOf(links("[docs](https://example.com)"), links("[Main](file:///p/Main.kt)")))
    collector.dispose()
  }

  @Test
  fun `a typed query and one sent from elsewhere each reach the model once and show in the timeline, a blank query is not sent, a slash command runs here, the query box offers them again from its history, and the timeline opened again shows them`() {
    // Starts from an empty chat history so answers() counts only this test's replies.
    history.clearHistory(ResponseMode.Chat)
    // Only two answers are queued, since the blank query and /help are never expected to reach the
    // model.
    model.answers += listOf("Answer one.", "Answer two.")
    val controller = ComposeTimelineController(project, scope)
    // The controller loads asynchronously; typing waits until its state is Content.
    await { controller.timelineState.value is TimelineState.Content }
    val box = controller.queryBoxController
    // A whitespace-only query must not be sent; the later count of two prompts depends on it.
    box.setQuery("  ")
    controller.submitUserQuery()
    box.setQuery("Question one")
    controller.submitUserQuery()
    await { answers() == 1 }
    // The second question comes through the tool window service instead of the query box.
    project.service<BotToolWindowService>().sendQuery(buildPrompt(project) { userMessage { text("Question two", emptyList()) } }, "Question two", null, false)
    await { answers() == 2 }
    box.setQuery("/help")
    controller.submitUserQuery()
    // The /help reply is the three-command list produced locally by the command interpreter.
    val shown = listOf("Question one", "Answer one.", "Question two", "Answer two.", "/help", "- /help\n- /history\n- /clear")
    await { answers() == 3 && (controller.timelineState.value as TimelineState.Content).messages.map { it.text() } == shown }
    assertEquals(2, model.prompts.size)
    // The filter drops Question two, so this check holds whether or not a query sent through the
    // service enters the box's history.
    assertEquals(listOf("Question one", "/help"), box.state.history.map { it.query }.filter { it != "Question two" })
    // Each key press is followed by a preview, so the text field shows the selected entry.
    fun historyKey(key: Key) = box.onHistoryKey(key).also { box.previewHistoryEntry() }
    box.setQuery("draft")
    box.showHistory()
    box.previewHistoryEntry()
    // Opening the history and previewing replaces the draft with the newest entry, /help.
    assertEquals("/help", box.state.textFieldState.text.toString())
    historyKey(Key.DirectionUp)
    // Up moves one entry older, to the second-to-last entry.
    assertEquals(box.state.history.dropLast(1).last().query, box.state.textFieldState.text.toString())
    historyKey(Key.Escape)
    // Escape restores the draft and closes the popup.
    assertEquals("draft" to false, box.state.textFieldState.text.toString() to box.historyPopupController.isShown)
    box.showHistory()
    (List(4) { Key.DirectionUp } + Key.DirectionDown + Key.DirectionUp + Key.Enter).forEach(::historyKey)
    assertEquals("Question one", box.state.textFieldState.text.toString())
    controller.dispose()
    // A new controller rebuilds the same messages from the stored history.
    val reopened = ComposeTimelineController(project, scope)
    await { (reopened.timelineState.value as? TimelineState.Content)?.messages?.map { it.text() } == shown }
    reopened.dispose()
  }

  @Test
  fun `a file picked with @ goes into the prompt's context with an attached image in the query, and a context provider toggled off in the drawer stays out of it`() {
    history.clearHistory(ResponseMode.Chat)
    model.answers += listOf("Seen.", "Seen again.")
    val controller = ComposeTimelineController(project, scope)
    val box = controller.queryBoxController
    // The partial reference "@Mai" is looked up, and only Main.kt matches it.
    box.setQuery("Explain @Mai")
    runBlocking { box.lookUpReferences() }
    // The popup lists a Files category header, then the single completion.
    assertEquals(listOf("Files", "Main.kt"), box.completionPopupController.items.map {
      (it as? CompletionPopupItem.Category)?.category?.title ?: (it as CompletionPopupItem.Completion).reference.shortName
    })
    box.completionPopupController.accept()
    // Accepting replaces "@Mai" with the full file name and a trailing space.
    assertEquals("Explain @Main.kt ", box.state.textFieldState.text.toString())
    // The image's painter loads asynchronously, so the test waits for Loaded before submitting.
    val image = Attachment.Image(picture, (ComposeAttachmentService(scope).getComposeAttachment(BotAttachment.LocalImage(picture)) as ComposeAttachment.Image).painter)
    box.state.attachments += image
    await { image.painter.value is LoadablePainter.Loaded }
    controller.submitUserQuery()
    await { answers() == 1 }
    // The provider's Other.kt comes before the picked Main.kt in the prompt's context.
    assertEquals(listOf("Other.kt", "Main.kt"), contextFiles(model.prompts.last()))
    // The attached picture goes into the last message as one PNG blob chunk.
    assertEquals(listOf(MimeType.PNG), model.prompts.last().messages.last().chunks.filterIsInstance<Prompt.BlobChunk>().map { it.mimeType })
    // Submitting clears the box's attachments.
    assertTrue(box.state.attachments.isEmpty())

    val drawer = controller.contextDrawerController.state
    drawer.toggle(OtherFileContext, false)
    box.setQuery("Again")
    controller.submitUserQuery()
    await { answers() == 2 }
    // Main.kt stays in the conversation from the first query; the provider's file is gone.
    assertEquals(listOf("Main.kt"), contextFiles(model.prompts.last()))
    // The drawer lists one provider, now disabled.
    assertEquals(listOf(false), drawer.geminiProviders!!.map { it.enabled })
    controller.dispose()
  }

  @Test
  fun `an agent run started elsewhere asks for its pinned session, and the pinned timeline, not the agent chat's history, shows its tool call under the tool's text, restored with its recorded response`() {
    history.clearHistory(ResponseMode.Agent)
    // The scripted function call is emitted for the first model request, and the text answer for
    // the next.
    model.calls += Content.FunctionCall("find_files_by_name_substring", mapOf("nameSubstring" to "Main"))
    model.answers += "Found it."
    val service = project.service<BotToolWindowService>()
    // The second argument is shown as the request text, and the third goes to
    // pinnedSessionRequests, as the checks below expect.
    service.runAgentOnPinnedSession(LlmAgent(setOf(FindFilesByNameSubstringTool())), "Find main", "Finding main")
    await { service.pinnedSessionBuffer.state.value.any { it is SmlConversation.EndOfMessage } }
    // The pinned run writes only to the pinned session buffer, so the agent history stays empty.
    assertEquals(emptyList<SmlConversation>(), history.getHistory(ResponseMode.Agent))
    assertEquals("Finding main", runBlocking { service.pinnedSessionRequests.first() })
    // As a pinned session, this timeline reads from the pinned buffer rather than the agent
    // history.
    val session = ComposeTimelineController(project, scope, ResponseMode.Agent, isPinnedSession = true)
    fun call() = (session.timelineState.value as? TimelineState.Content)?.messages?.getOrNull(1)?.chunks?.filterIsInstance<ComposeChunk.ToolCall<*>>()?.singleOrNull()
    await { call() != null }
    // The tool really ran against the project, returning Main.kt's absolute path under root.
    assertEquals("$root/Main.kt", call()!!.response)
    assertEquals(FindFilesByNameSubstringTool::class, call()!!.toolHandler!!.tool!!::class)
    // The tool call chunk adds no text, so the answer's text is just the final reply.
    assertEquals(listOf("Find main", "Found it."), (session.timelineState.value as TimelineState.Content).messages.map { it.text() })
    session.dispose()
  }

  @Test
  fun `a write_file call restored from the agent history shows its file and its recorded response, and clear empties that history`() {
    history.clearHistory(ResponseMode.Agent)
    val tool = ReplaceFileTextByPathChatTool()
    // Writes a recorded run straight into the agent buffer: a request, a write call with its
    // arguments and recorded response "ok", and the end of the message.
    listOf(SmlConversation.Request("Write main"), SmlConversation.ToolCallWithResponseChunk(tool, mapOf("absolutePath" to "$root/Main.kt", "text" to ""), "ok", NONE),
           SmlConversation.EndOfMessage(NONE)).forEach(history.getBuffer(ResponseMode.Agent)::addEntry)
    // Not pinned, so this timeline restores from the agent history just written.
    val timeline = ComposeTimelineController(project, scope, ResponseMode.Agent)
    // The tool's controller is filled in while the timeline restores the chunk, which happens
    // asynchronously.
    await { tool.controller.response != null }
    assertEquals("$root/Main.kt" to "ok", tool.controller.path to tool.controller.response)
    // /clear empties the history this timeline shows.
    timeline.queryBoxController.setQuery("/clear")
    timeline.submitUserQuery()
    await { history.getHistory(ResponseMode.Agent).isEmpty() }
    timeline.dispose()
  }

  companion object {
    private val disposable = Disposer.newDisposable()
    private val model = TestModel()
    private val root = Files.createTempDirectory("proj").toRealPath()
    private val picture = root.resolve("picture.png")
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others on this scope,
     * which all tests share.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val project: MockProject
    private val history: HistoryManager

    init {
      System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
      root.resolve(".git").createDirectories()
      // Main.kt and Other.kt each hold a one-line main function.
      listOf("Main.kt", "Other.kt").forEach { root.resolve(it).writeText("fun main() {}\n") }
      // A 2 by 2 RGB PNG, used as the image attachment.
      javax.imageio.ImageIO.write(java.awt.image.BufferedImage(2, 2, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", picture.toFile())
      val env = KotlinCoreEnvironment.createForProduction(disposable, CompilerConfiguration(), EnvironmentConfigFiles.JVM_CONFIG_FILES)
      // Files with the aiexclude extension are registered as plain text.
      env.projectEnvironment.environment.registerFileType(PlainTextFileType.INSTANCE, "aiexclude")
      val area = ApplicationManager.getApplication().extensionArea
      area.point(disposable, FileBasedIndexExtension.EXTENSION_POINT_NAME.name, FileBasedIndexExtension::class.java, AiExcludeIndex())
      area.point(disposable, "com.intellij.treeCopyHandler", TreeCopyHandler::class.java)
      area.point(disposable, DocumentWriteAccessGuard.EP_NAME.name, DocumentWriteAccessGuard::class.java)
      area.point(disposable, "com.android.sml.codeBlockParser", CodeBlockParser::class.java, JvmCodeBlockParser())
      area.point(disposable, "com.android.sml.androidPluginServices", AndroidPluginServices::class.java, PlainProjectServices())
      // The extension and the active model provider below are separate TestProvider instances, but
      // both wrap the same TestModel.
      area.point(disposable, ModelProvider.EP_NAME.name, ModelProvider::class.java, TestProvider(model))
      area.point(disposable, MetricsReporter.EP_NAME.name, MetricsReporter::class.java)
      area.point(disposable, ChatContextProvider.EP_NAME.name, ChatContextProvider::class.java, OtherFileContext)
      area.point(disposable, ReferenceLookupProvider.EP_NAME.name, ReferenceLookupProvider::class.java, FileReferenceLookupProvider())
      val on = setOf("isSlashCommandEnabled", "isComposeToolWindowUiUsed", "isContextAttachmentEnabled")
      val app = env.projectEnvironment.environment
      // The flags proxy returns true for a method named in the set above and false for every
      // other.
      app.registerApplicationService(StudioBotFlags::class.java, Proxy.newProxyInstance(javaClass.classLoader, arrayOf(StudioBotFlags::class.java)) { _, m, _ -> m.name in on } as StudioBotFlags)
      app.registerApplicationService(StudioBot::class.java, StudioBot())
      // Context sharing is set to always share; the context test expects provider and picked files
      // in the prompt.
      app.registerApplicationService(StudioBotAppSettings::class.java, StudioBotAppSettings().apply { contextSharingMode = ContextSharingMode.AlwaysShare })
      val drawer = ContextDrawerPersister()
      app.registerApplicationService(ContextDrawerPersister::class.java, drawer)
      val historyFolder = Files.createTempDirectory("history")
      // History is kept in one .bin file per key inside a temporary folder, with the drawer
      // persister passed in.
      history = HistoryManagerImpl(CoroutineScope(Dispatchers.Default), { historyFolder.resolve("$it.bin") }, drawer)
      app.registerApplicationService(HistoryManager::class.java, history)
      app.registerApplicationService(BotModel::class.java, BotModelImpl())
      app.registerApplicationService(ActiveModelProvider::class.java, object : ActiveModelProvider {
        override val modelProvider = MutableStateFlow<ModelProvider>(TestProvider(model))
      })
      app.registerApplicationService(CodeParsingThreadProvider::class.java, CodeParsingThreadProvider())
      app.registerApplicationService(CommandInterpreter::class.java, CommandInterpreter())
      app.registerApplicationService(AppPromptPromptTemplatesManager::class.java, AppPromptPromptTemplatesManager())
      project = env.project as MockProject
      project.setBaseDir(LocalFileSystem.getInstance().findFileByPath(root.toString()))
      // MockDumbService is registered only if the environment does not already provide a
      // DumbService.
      if (project.getService(DumbService::class.java) == null) project.registerService(DumbService::class.java, MockDumbService(project))
      project.registerService(AiExcludeService::class.java, AiExcludeServiceImpl(project))
      project.registerService(BotToolWindowService::class.java, BotToolWindowServiceImpl(project, scope))
      project.registerService(PromptTemplatesManager::class.java, PromptTemplatesManager(project))
      project.registerService(ProjectPromptPromptTemplatesManager::class.java, ProjectPromptPromptTemplatesManager(project))
      project.registerService(FileEditorManager::class.java, noFileEditors())
    }

    @JvmStatic @AfterAll fun dispose() = Disposer.dispose(disposable)
  }

  /**
   * JUnit Jupiter creates a new instance for each test method by default, so this clears the
   * shared model's prompts before every test.
   */
  init {
    model.prompts.clear()
  }
}
