/*
 * Drives BotModel, the agent runtime and the new-project entry against a scripted TestModel,
 * inside one Kotlin core environment built in the companion. Each test queues model turns and
 * calls converseAndPersist, directly or through converse, or runs an agent. It then checks the
 * history entries and the prompts the model received. The companion registers the services the
 * code under test looks up, including an aiexclude index over a temp project that holds Main.kt
 * and an excluded secret.kt. It also registers a StudioBotFlags proxy driven by composeWindow and
 * a FileEditorManager whose open files come from openFiles. Turns a test leaves unconsumed carry
 * into later tests, because model is shared and only its prompts are cleared per instance.
 */
package com.android.studio.ml.bot

import com.android.studio.ml.ReadyProvider
import com.android.studio.ml.noFileEditors
import com.android.studio.ml.ErrorHandler
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModelError
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlConversation.CodeChunk
import com.android.studio.ml.SmlConversation.EndOfMessage
import com.android.studio.ml.SmlConversation.ErrorChunk
import com.android.studio.ml.SmlConversation.Request
import com.android.studio.ml.SmlConversation.TextChunk
import com.android.studio.ml.SmlConversation.ToolCallChunk
import com.android.studio.ml.SmlConversation.ToolCallResponseChunk
import com.android.studio.ml.SmlMetadata.Companion.NONE
import com.android.studio.ml.aiexclude.AiExcludeIndex
import com.android.studio.ml.api.AiExcludeServiceImpl
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.context.ChatContextProvider
import com.android.studio.ml.bot.history.HistoryManager
import com.android.studio.ml.bot.history.HistoryManagerImpl
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerPersister
import com.android.studio.ml.npa.EngineerAgentsProvider
import com.android.studio.ml.npa.GeminiPluginApiImpl
import com.android.studio.ml.npa.entry.AiProjectEntry
import com.android.studio.ml.npa.PromptConstants
import com.android.studio.ml.npa.logs.AgentLoggerFactory
import com.android.studio.ml.point
import com.android.tools.idea.studiobot.AiExcludeService
import com.android.tools.idea.studiobot.ActionItem
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ModelConfig
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.npw.model.NewProjectModel
import com.android.tools.idea.npw.model.NewProjectModuleModel
import com.android.tools.idea.wizard.template.Template
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.NoArgs
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.RunConfig
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.tools.SettableApprovalProvider
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.google.aiplugin.agents.tools.search.FindFilesByNameSubstringTool
import com.google.gson.Gson
import com.intellij.mock.MockDumbService
import com.intellij.mock.MockProject
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.indexing.FileBasedIndexExtension
import java.lang.reflect.Proxy
import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BotModelTest {
  /** Answers each prompt with the next scripted turn. */
  private class TestModel : Model {
    /**
     * Every prompt the model was given, in order; the instance initializer clears it before each
     * test.
     */
    val prompts = mutableListOf<Prompt>()
    /**
     * Queued answers, one list of contents per generateContent call; a call with none left throws
     * NoSuchElementException.
     */
    val turns = ArrayDeque<List<Content>>()
    override fun config() = ModelConfig(emptySet(), 1000, 1000, false)
    /**
     * The prompt is recorded and a turn is taken only when the flow is collected, not when
     * generateContent is called.
     */
    override fun generateContent(prompt: Prompt, config: GenerationConfig) = flow {
      prompts += prompt
      // A text of exactly "fail" throws at that point in the stream, after any contents before it
      // in the turn have been emitted.
      turns.removeFirst().forEach { if (it is Content.TextContent && it.text == "fail") error("connection lost") else emit(it) }
    }
  }

  private class TestProvider(model: Model) : ReadyProvider(model) {
    override val errorHandler = object : ErrorHandler {
      // Every failure maps to the same ModelError, with the exception message as its detail and
      // one action key.
      override fun convertExceptionToModelError(t: Throwable, errorSource: ErrorHandler.ErrorSource) = ModelError.Error("Model failed", "${t.message}", listOf("retry"))
      // Each key becomes an action titled Retry that does nothing.
      override fun convertKeysToActions(keys: List<String>) = keys.map { object : AnAction("Retry") { override fun actionPerformed(e: AnActionEvent) {} } }
    }
  }

  private class TestContext(var context: List<Attachment> = emptyList()) : ChatContextProvider {
    override val contextDrawerDisplayInfo = null
    /**
     * Returns whatever context currently holds and ignores excludeFiles.
     */
    override suspend fun getContext(project: Project, excludeFiles: Boolean) = context
  }

  /**
   * Resolved when each test instance is created, after the companion's init has registered
   * HistoryManagerImpl.
   */
  private val history = service<HistoryManager>()

  private fun converse(query: String, mode: ResponseMode = ResponseMode.Chat, attachments: List<Attachment> = emptyList(),
                       modelProvider: ModelProvider = provider) = runBlocking {
    // Clearing first means the returned history holds only this exchange.
    history.clearHistory(mode)
    // The conversation flow is new and never collected; results are read from the persisted
    // history.
    service<BotModel>().converseAndPersist(query, project, null, modelProvider, attachments = attachments, conversationFlow = MutableSharedFlow(),
                                           conversationBuffer = history.getBuffer(mode), responseMode = mode)
    history.getHistory(mode)
  }

  @Test
  fun `a prompt reaches the model, and its answer comes back split at paragraphs and code fences`() {
    // The second paragraph is split across two pieces, so the regrouping must follow paragraphs
    // and fences, not piece boundaries.
    model.turns += listOf(Content.TextContent("First paragraph.\n\nSecond "), Content.TextContent("paragraph.\n\n```kotlin\nval a = 1\n```\nDone."))
    val prompt = buildPrompt(project) { userMessage { text("Explain", emptyList()) } }
    history.clearHistory(ResponseMode.Chat)
    runBlocking {
      // A built prompt is passed with separate display text; the Request entry shows that text,
      // marked as markdown.
      service<BotModel>().converseAndPersist(prompt, project, provider, displayText = "Explain this", conversationFlow = MutableSharedFlow(),
                                             conversationBuffer = history.getBuffer(ResponseMode.Chat), responseMode = ResponseMode.Chat)
    }
    // The model receives a prompt equal to the one passed in, with nothing added.
    assertEquals(listOf(prompt), model.prompts)
    assertEquals(listOf(Request("Explain this", isMarkdown = true), TextChunk("First paragraph."), TextChunk("Second paragraph."),
                        CodeChunk("val a = 1", NONE, MimeType.KOTLIN), TextChunk("Done."), EndOfMessage(NONE)), history.getHistory(ResponseMode.Chat))
  }

  @Test
  fun `in the Compose window an answer streamed in pieces is sent back as one text`() {
    // Read by the StudioBotFlags proxy; the finally block resets it, so later tests see the
    // default.
    composeWindow = true
    try {
      model.turns += listOf(Content.TextContent("Sort by "), Content.TextContent("value."))
      model.turns += listOf(Content.TextContent("Yes."))
      runBlocking {
        history.clearHistory(ResponseMode.Chat)
        // Two exchanges, so the second prompt carries the first answer as history.
        repeat(2) {
          service<BotModel>().converseAndPersist("How?", project, null, provider, conversationFlow = MutableSharedFlow(),
                                                 conversationBuffer = history.getBuffer(ResponseMode.Chat), responseMode = ResponseMode.Chat)
        }
      }
      // The message just before the new user query is the first answer as one model message, its
      // two pieces joined.
      assertEquals(Prompt.ModelMessage(listOf(Prompt.TextChunk("Sort by value.", emptyList()))), model.prompts.last().messages.dropLast(1).last())
    } finally {
      composeWindow = false
    }
  }

  @Test
  fun `in agent mode the model's function call runs a default tool, and the answer follows, and the chat's agent may ask the user`() {
    // The first turn asks for a tool; the second answers once the tool result is in.
    model.turns += listOf(Content.FunctionCall("find_files_by_name_substring", mapOf("nameSubstring" to "main")))
    model.turns += listOf(Content.TextContent("Main.kt is the one."))
    val entries = converse("Which file starts the app?", ResponseMode.Agent)
    val call = entries[1] as ToolCallChunk
    assertEquals("find_files_by_name_substring" to mapOf("nameSubstring" to "main"), call.tool.name to call.args)
    // The name search found Main.kt under the project root; secret.kt does not contain "main".
    assertEquals("$root/Main.kt", (entries[2] as ToolCallResponseChunk).response)
    assertEquals(listOf(TextChunk("Main.kt is the one."), EndOfMessage(NONE)), entries.drop(3))
    // The tool output goes back to the model as the last message of the second prompt.
    assertEquals(Prompt.FunctionResponseMessage("find_files_by_name_substring", "$root/Main.kt"), model.prompts.last().messages.last())
    // ask_user is among the functions offered in the first prompt.
    assertTrue(model.prompts.first().functions.any { it.name == "ask_user" })
  }

  @Test
  fun `in agent mode get_all_open_file_texts answers the open files' paths and texts as a JSON array`() {
    // The text holds quotes and a backslash, so the JSON response must escape both to parse back
    // to the same string.
    val quoted = root.resolve("Quoted.kt").apply { writeText("val s = \"a\\b\"\n") }
    // The stub FileEditorManager reports these files as open.
    openFiles = arrayOf(LocalFileSystem.getInstance().refreshAndFindFileByPath("$quoted")!!)
    model.turns += listOf(Content.FunctionCall("get_all_open_file_texts", emptyMap()))
    model.turns += listOf(Content.TextContent("One file."))
    val response = (converse("What is open?", ResponseMode.Agent)[2] as ToolCallResponseChunk).response
    // Reset before the assertion, so a failure does not leave the file open for later tests.
    openFiles = emptyArray()
    // Parsed with Gson, the response is a list with one object whose path and text match the file.
    assertEquals(listOf(mapOf("path" to "$quoted", "text" to "val s = \"a\\b\"\n")), Gson().fromJson(response, List::class.java))
  }

  /** Returns an image, as the screenshot tool does from a running device. */
  class ImageTool : Tool<NoArgs> {
    override val name = "take_screenshot"
    /**
     * Returns fixed text together with a two-byte PNG blob as inline data.
     */
    override suspend fun handle(project: Project, args: NoArgs) = Response("Screenshot of Pixel", inlineData = Blob(byteArrayOf(1, 2), MimeType.PNG))
  }

  @Test
  fun `the image a tool returns follows its response to the model`() {
    model.turns += listOf(Content.FunctionCall("take_screenshot", emptyMap()))
    model.turns += listOf(Content.TextContent("A login screen."))
    val prompt = buildPrompt(project) { userMessage { text("What does the app show?", emptyList()) } }
    // Runs the agent directly, outside BotModel, with only ImageTool; collect drives the run to
    // its end.
    runBlocking { LlmAgent(setOf(ImageTool())).run(InvocationContext(project), model, prompt, RunConfig()).collect {} }
    // The final prompt ends with the function response and then a user message holding the image
    // bytes.
    val (response, image) = model.prompts.last().messages.takeLast(2)
    assertEquals(Prompt.FunctionResponseMessage("take_screenshot", "Screenshot of Pixel"), response)
    assertEquals(listOf<Byte>(1, 2), ((image as Prompt.UserMessage).chunks.single() as Prompt.BlobChunk).data.toList())
  }

  @Test
  fun `an empty turn after a tool call ends the run without calling the tool again`() {
    model.turns += listOf(Content.FunctionCall("take_screenshot", emptyMap()))
    model.turns += emptyList<Content>()
    val prompt = buildPrompt(project) { userMessage { text("What does the app show?", emptyList()) } }
    val out = runBlocking { LlmAgent(setOf(ImageTool())).run(InvocationContext(project), model, prompt, RunConfig()).toList() }
    // Two prompts and only one tool response, so the run stopped rather than calling the tool
    // again.
    assertEquals(2 to 1, model.prompts.size to out.filterIsInstance<Content.FunctionCallResponse>().size)
  }

  @Test
  fun `in agent mode a deletion waits for the user's decision through the call's handler, a rejection keeps the file, and a tool's error reaches the model after its status`() {
    val old = root.resolve("Old.kt").apply { writeText("val old = 1\n") }
    // Three turns: a deletion that needs approval, a build that fails in this project, and a
    // closing answer.
    model.turns += listOf(Content.FunctionCall("delete_file", mapOf("absolutePath" to old.toString())))
    model.turns += listOf(Content.FunctionCall("gradle_build", emptyMap()))
    model.turns += listOf(Content.TextContent("Cleaned up."))
    // Launched on the shared scope, so the test thread can poll for the approval and answer it
    // while the conversation waits.
    val run = scope.launch { converse("Clean up", ResponseMode.Agent) }
    // The approval provider of the first tool call in the agent history, or null until that call
    // appears.
    fun approvals() = history.getHistory(ResponseMode.Agent).filterIsInstance<ToolCallChunk>().firstOrNull()?.handler?.context?.userApprovalProvider as? SettableApprovalProvider
    val end = System.currentTimeMillis() + 20_000
    // Polls every 20 ms for up to 20 s until the provider is asking; check fails the test on
    // timeout.
    while (approvals()?.isAsking?.value != true) { check(System.currentTimeMillis() < end) { "Timed out" }; Thread.sleep(20) }
    // Nothing is deleted while the decision is pending.
    assertTrue(old.exists())
    approvals()!!.setDecision(UserApprovalProvider.ApprovalStatus.Rejected)
    runBlocking { run.join() }
    assertTrue(old.exists())
    // After the rejection the run continues, and the build tool's error text reaches the model as
    // its function response.
    assertEquals(Prompt.FunctionResponseMessage("gradle_build", "Error: No Gradle sub-projects found in the project."), model.prompts.last().messages.last())
  }

  @Test
  fun `the coder agent starts from its instructions and the project's structure, offers its memory, and its session's log records each call`() {
    val logs = Files.createTempDirectory("log")
    AgentLoggerFactory.instance.setBaseLogPathForTesting(logs)
    // Agent logs go to a temp folder, and this session, tied to the class disposable, collects the
    // run.
    val session = AgentLoggerFactory.instance.startSession(disposable)
    // The coder is given only the name search tool, yet its first prompt must also offer
    // add_to_global_memory.
    val coder = EngineerAgentsProvider().getCoderAgent(AgentLoggerFactory.instance, session, tools = setOf(FindFilesByNameSubstringTool()), agentTools = emptySet())
    model.turns += listOf(Content.FunctionCall("find_files_by_name_substring", mapOf("nameSubstring" to "main")))
    model.turns += listOf(Content.TextContent("Main.kt is there."))
    val prompt = buildPrompt(project) { userMessage { text("Make an app", emptyList()) } }
    runBlocking { coder.llmAgent.run(InvocationContext(project), model, prompt, RunConfig()).collect {} }
    AgentLoggerFactory.instance.endSession(session)
    // The first prompt starts with the system instructions, followed by a context message that
    // lists project files.
    val (system, context) = model.prompts.first().messages
    assertEquals(PromptConstants.CODER_AGENT_SYSTEM_INSTRUCTIONS, (system.chunks.single() as Prompt.TextChunk).text)
    assertTrue(context.chunks.any { "Main.kt" in (it as Prompt.TextChunk).text })
    assertTrue(model.prompts.first().functions.any { it.name == "add_to_global_memory" })
    val log = logs.resolve("agent_sessions/$session.log").readText()
    // The log file is named after the session and records the tool's answer under the coder_agent
    // tag.
    assertTrue("[coder_agent] find_files_by_name_substring answers: $root/Main.kt" in log, log)
  }

  @Test
  fun `the AI project entry goes forward with a prompt, and the new project's prompt and image run the coder, then the critic, in one logged session`() {
    val entry = AiProjectEntry()
    // With no prompt entered, the entry cannot go forward.
    assertEquals(false, entry.canGoForward.value)
    entry.textFieldState.setTextAndPlaceCursorAtEnd("A notes app")
    // sketch.png holds the text "png", not image data; the bytes are compared as text at the end.
    entry.attachedImages += LocalFileSystem.getInstance().refreshAndFindFileByPath(root.resolve("sketch.png").apply { writeText("png") }.toString())!!
    val (projectModel, moduleModel) = NewProjectModel() to NewProjectModuleModel()
    entry.onProceeding(moduleModel, projectModel)
    // Proceeding sets the module template to NoActivity, and the prompt and image are read from
    // projectModel below.
    assertEquals(true to Template.NoActivity, entry.canGoForward.value to moduleModel.newRenderTemplate.valueOrNull)

    val logs = Files.createTempDirectory("log")
    AgentLoggerFactory.instance.setBaseLogPathForTesting(logs)
    model.turns += listOf(Content.TextContent("Wrote it."))
    model.turns += listOf(Content.TextContent("Looks right."))
    // Starts the coder and then the critic without waiting, so the test polls the log.
    GeminiPluginApiImpl().onNewProjectCreated(project, projectModel.prompt.get(), projectModel.imageAttachments.get())
    val end = System.currentTimeMillis() + 20_000
    // Reads the single session log; the text is empty while there are no logs or more than one.
    fun log() = Files.list(logs.resolve("agent_sessions")).use { it.toList() }.singleOrNull()?.readText().orEmpty()
    // Waits up to 20 s for the critic's answer, which comes from the last queued turn.
    while ("[critic_agent] model: Looks right." !in log()) { check(System.currentTimeMillis() < end) { "Timed out: ${log()}" }; Thread.sleep(20) }
    assertTrue("[coder_agent] prompt: A notes app" in log(), log())
    // The first two prompts belong to the coder and the critic, each opening with its own system
    // instructions.
    val (coderPrompt, criticPrompt) = model.prompts
    assertEquals(listOf(PromptConstants.CODER_AGENT_SYSTEM_INSTRUCTIONS, PromptConstants.CRITIC_AGENT_SYSTEM_INSTRUCTIONS),
                 listOf(coderPrompt, criticPrompt).map { (it.messages.first().chunks.single() as Prompt.TextChunk).text })
    // The coder's last message ends with the attached image's bytes.
    assertEquals("png", String((coderPrompt.messages.last().chunks.last() as Prompt.BlobChunk).data))
  }

  @Test
  fun `aiexcluded attachments stay out of the prompt, and context files are not shared while sharing is off`() {
    model.turns += listOf(Content.TextContent("Seen."))
    // secret.kt is listed in the project's .aiexclude, so only Main.kt reaches the context
    // message.
    converse("Look", attachments = listOf("Main.kt", "secret.kt").map { Attachment.TextFile(root.resolve(it), attachedByUser = true) })
    val files = model.prompts.single().messages.filterIsInstance<Prompt.ContextMessage>().single().files
    assertEquals(listOf("Main.kt"), files.map { it.virtualFile.name })

    contextProvider.context = listOf(Attachment.TextFile(root.resolve("Main.kt"), attachedByUser = false))
    // With context the user did not attach and sharing set to never, the conversation throws
    // before asking the model, so the prompt count stays at 1.
    service<StudioBotAppSettings>().contextSharingMode = ContextSharingMode.NeverShare
    try {
      assertThrows(IllegalStateException::class.java) { converse("Look again") }
      assertEquals(1, model.prompts.size)
    } finally {
      // Restores the shared context and settings for other tests.
      contextProvider.context = emptyList()
      service<StudioBotAppSettings>().contextSharingMode = ContextSharingMode.AlwaysShare
    }
  }

  @Test
  fun `a failing answer becomes an error chunk from the provider's error handler, and the message still ends`() {
    // "fail" makes TestModel throw inside the stream.
    model.turns += listOf(Content.TextContent("fail"))
    val entries = converse("Hello")
    val error = entries[1] as ErrorChunk
    // The chunk holds the handler's ModelError, and its key has become a Retry button.
    assertEquals(ModelError.Error("Model failed", "connection lost", listOf("retry")) to "Retry", error.error to (error.actions.single() as ActionItem.Button).text)
    assertEquals(listOf(Request("Hello"), error, EndOfMessage(NONE)), entries)
  }

  @Test
  fun `a request the platform cancels, as the answer is set up or streamed, shows no error and the cancellation goes on`() {
    // Cancellation is thrown first when generateContent is called and then when its flow is
    // collected.
    for (generate in listOf<() -> Flow<Content>>({ throw ProcessCanceledException() }, { flow { throw ProcessCanceledException() } })) {
      // Delegates everything to the shared model except generateContent.
      val cancelling = TestProvider(object : Model by model { override fun generateContent(prompt: Prompt, config: GenerationConfig) = generate() })
      assertThrows(ProcessCanceledException::class.java) { converse("Hello", modelProvider = cancelling) }
      // History keeps only the request, with no error chunk and no end marker.
      assertEquals(listOf(Request("Hello")), history.getHistory(ResponseMode.Chat))
    }
  }

  companion object {
    private val disposable = Disposer.newDisposable()
    private val model = TestModel()
    private val provider = TestProvider(model)
    private val contextProvider = TestContext()
    private val root = Files.createTempDirectory("proj").toRealPath()
    /**
     * Runs background work: the tool window service and the launched approval conversation.
     * SupervisorJob keeps one child's failure from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private lateinit var project: MockProject
    /**
     * Read by the StudioBotFlags proxy as the value of isComposeToolWindowUiUsed.
     */
    private var composeWindow = false
    /**
     * Files the stub FileEditorManager reports as open.
     */
    private var openFiles = emptyArray<VirtualFile>()

    init {
      System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
      // Both properties are set before the environment and services are created.
      System.setProperty("studio.bot.is.agent.enabled", "true")
      // A .git folder makes root a VCS root, and its .aiexclude excludes secret.kt.
      root.resolve(".git").createDirectories()
      root.resolve(".aiexclude").writeText("secret.kt\n")
      listOf("Main.kt", "secret.kt").forEach { root.resolve(it).writeText("fun main() {}\n") }
      val env = KotlinCoreEnvironment.createForProduction(disposable, CompilerConfiguration(), EnvironmentConfigFiles.JVM_CONFIG_FILES)
      val app = env.projectEnvironment.environment
      app.registerFileType(PlainTextFileType.INSTANCE, "aiexclude")
      val area = ApplicationManager.getApplication().extensionArea
      area.point(disposable, FileBasedIndexExtension.EXTENSION_POINT_NAME.name, FileBasedIndexExtension::class.java, AiExcludeIndex())
      area.point(disposable, ModelProvider.EP_NAME.name, ModelProvider::class.java, provider)
      area.point(disposable, MetricsReporter.EP_NAME.name, MetricsReporter::class.java)
      area.point(disposable, ChatContextProvider.EP_NAME.name, ChatContextProvider::class.java, contextProvider)
      area.point(disposable, Agent.EP_NAME.name, Agent::class.java, LlmAgent())
      // The proxy answers false for every StudioBotFlags method except isComposeToolWindowUiUsed,
      // which follows composeWindow.
      app.registerApplicationService(StudioBotFlags::class.java, Proxy.newProxyInstance(javaClass.classLoader, arrayOf(StudioBotFlags::class.java)) { _, m, _ -> m.name == "isComposeToolWindowUiUsed" && composeWindow } as StudioBotFlags)
      app.registerApplicationService(StudioBot::class.java, StudioBot())
      app.registerApplicationService(ChatModelManager::class.java, ChatModelManager())
      // Sharing starts as always; the aiexclude test switches it off and then restores it.
      app.registerApplicationService(StudioBotAppSettings::class.java, StudioBotAppSettings().apply { contextSharingMode = ContextSharingMode.AlwaysShare })
      val drawer = ContextDrawerPersister()
      app.registerApplicationService(ContextDrawerPersister::class.java, drawer)
      val historyFolder = Files.createTempDirectory("history")
      // History is persisted to one .bin file per key in a temp folder.
      app.registerApplicationService(HistoryManager::class.java, HistoryManagerImpl(CoroutineScope(Dispatchers.Default), { historyFolder.resolve("$it.bin") }, drawer))
      app.registerApplicationService(BotModel::class.java, BotModelImpl())
      // The base path is root, so the tools and the aiexclude service see the temp files.
      project = object : MockProject(null, disposable) { override fun getBasePath() = root.toString() }.apply {
        registerService(DumbService::class.java, MockDumbService(this))
        registerService(AiExcludeService::class.java, AiExcludeServiceImpl(this))
        registerService(BotToolWindowService::class.java, BotToolWindowServiceImpl(this, scope))
        // The lambda reads openFiles each time it is asked, so tests can change the open files.
        registerService(FileEditorManager::class.java, noFileEditors(open = { openFiles }))
      }
    }

    @JvmStatic @AfterAll fun dispose() = Disposer.dispose(disposable)
  }

  init {
    // JUnit creates one instance per test, so prompts are cleared before each test while queued
    // turns are not.
    model.prompts.clear()
  }
}
