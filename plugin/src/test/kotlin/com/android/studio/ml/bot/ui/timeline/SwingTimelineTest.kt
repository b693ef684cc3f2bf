/*
 * Exercises the Swing chat timeline end to end. The mock project's base directory is a temporary
 * folder, the plug-in descriptor is loaded by a Host, and a test ModelProvider is selected through
 * the registry. Queries therefore reach TestModel, which records each prompt and answers with
 * fixed markdown holding text, a Kotlin code block, a web citation and metadata. Each test builds
 * a BotTimelineController on the event thread and feeds it typed queries, the tool window service,
 * or SmlConversation events on a shared flow. It then polls the component tree with waitFor until
 * the expected panels appear. tearDown clears the registry key and disposes everything the
 * disposable owns.
 */
package com.android.studio.ml.bot.ui.timeline

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import com.android.sml.host.Host
import com.android.sml.host.Plugin
import com.android.sml.host.onEdt
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.CompletionModel
import com.android.studio.ml.ErrorHandler
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModelError
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.MessageFeedbackModel
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.QueryAttachmentPreparer
import com.android.studio.ml.bot.clipboard.RichTextTransferable
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.StudioBotSettingsNotificationService
import com.android.studio.ml.bot.history.HistoryManager
import com.android.studio.ml.bot.history.HistoryManagerImpl
import com.android.studio.ml.bot.ui.compose.ComposeAttachment
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerPersister
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ModelConfig
import com.android.studio.ml.util.ImageTransferable
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.intellij.mock.MockProject
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.ui.components.JBTextArea
import java.awt.Component
import java.awt.Container
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import java.awt.image.BufferedImage
import java.lang.reflect.Proxy
import java.nio.file.Files
import javax.swing.JComponent
import javax.swing.JToggleButton
import javax.swing.KeyStroke
import javax.swing.TransferHandler
import kotlin.io.path.writeText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The Swing chat timeline with the plug-in's descriptor loaded by the host and a test model. */
class SwingTimelineTest {
  /**
   * Records a prompt only when the returned flow is collected, and emits exactly one text content
   * per collection.
   */
  private class TestModel : Model {
    val prompts = mutableListOf<Prompt>()
    override fun config() = ModelConfig(emptySet(), 1000, 1000, false)
    override fun generateContent(prompt: Prompt, config: GenerationConfig) = flow {
      prompts += prompt
      // The answer splits into the text "Here:", the Kotlin code "val a = 1", the text "Done." and
      // one web citation, as the first test asserts.
      emit(Content.TextContent("Here:\n\n```kotlin\nval a = 1\n```\nDone.", listOf(Citation.Web("https://example.com/a")), mapOf("SML_METADATA" to SmlMetadata(7))))
    }
  }

  /**
   * Its state can be switched by a test, and it records every reported client event, such as the
   * feedback events of like and dislike.
   */
  private class TestProvider(override val model: TestModel) : ModelProvider {
    override val id = "com.example.TimelineModel"
    /**
     * Any read of the completion model throws, failing the test.
     */
    override val completionModel: CompletionModel get() = error("no completion")
    override var state: ModelProvider.State = ModelProvider.State.Ready
    override fun isEnabled() = true
    override fun isGeoLocked() = false
    val events = mutableListOf<ChatBotEvent>()
    override fun reportClientEvent(event: ChatBotEvent) { events += event }
    /**
     * A dynamic proxy whose every method does nothing and returns null.
     */
    override fun metricsReporter() = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MetricsReporter::class.java)) { _, _, _ -> null } as MetricsReporter
    override val errorHandler = object : ErrorHandler {
      // Turns any throwable into a ModelError.Error that carries the throwable's message.
      override fun convertExceptionToModelError(t: Throwable, errorSource: ErrorHandler.ErrorSource) = ModelError.Error("Model failed", "${t.message}", emptyList())
      override fun convertKeysToActions(keys: List<String>) = emptyList<AnAction>()
    }
  }

  private val disposable = Disposer.newDisposable()
  /**
   * Project base directory; Main.kt and the history files are written here.
   */
  private val root = Files.createTempDirectory("proj").toRealPath()
  private val project = KotlinCoreEnvironment.createForProduction(disposable, CompilerConfiguration(), EnvironmentConfigFiles.JVM_CONFIG_FILES).project as MockProject
  private val host: Host
  private val model = TestModel()
  private val provider = TestProvider(model)
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  /**
   * Order matters: the system path and the deleted settings file must be in place before the host
   * loads the descriptor. The registry selects the provider's id, and the provider is registered
   * after loading, since getExtensionPoint needs the point to be declared. The chat history is
   * then cleared so no earlier conversation shows.
   */
  init {
    System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
    java.nio.file.Files.deleteIfExists(java.nio.file.Path.of(com.intellij.openapi.application.PathManager.getConfigPath(), "options", "ai.settings.xml"))
    Registry.get(ModelProvider.ACTIVE_MODEL_PROVIDER_REGISTRY_KEY).setValue(provider.id)
    project.setBaseDir(LocalFileSystem.getInstance().refreshAndFindFileByPath(root.toString()))
    host = Host(project, LocalFileSystem.getInstance(), disposable).also { Plugin(it).load("META-INF/plugin.xml") }
    ApplicationManager.getApplication().extensionArea.getExtensionPoint<ModelProvider>(ModelProvider.EP_NAME.name).registerExtension(provider, disposable)
    service<HistoryManager>().clearHistory(ResponseMode.Chat)
  }

  @AfterEach
  fun tearDown() {
    // Clears the key so the next test's host does not look for this provider's id.
    Registry.get(ModelProvider.ACTIVE_MODEL_PROVIDER_REGISTRY_KEY).setValue("")
    Disposer.dispose(disposable)
  }

  /**
   * Builds the controller on the event thread with an attachment preparer that returns attachments
   * unchanged. It returns only once a TimelinePanel is in the view. The default flow has no
   * emitter, so input then comes only from the query bar or the services.
   */
  private fun timeline(flow: MutableSharedFlow<SmlConversation> = MutableSharedFlow(), historyManager: HistoryManager = service()) = onEdt {
    BotTimelineController(
      project, disposable, scope, service<StudioBotAppSettings>(),
      object : QueryAttachmentPreparer {
        override suspend fun prepareForUpload(attachments: List<Attachment>) = attachments
        override fun dispose() {}
      },
      conversationFlow = flow,
      historyManager = historyManager,
    )
  }.also { c -> waitFor { c.view.component.all<TimelinePanel>().isNotEmpty() } }

  /**
   * Eager depth-first list of a component and all its descendants, parent before children.
   */
  private fun Component.tree(): List<Component> = listOf(this) + ((this as? Container)?.components?.flatMap { it.tree() } ?: emptyList())

  private inline fun <reified T> Component.all(): List<T> = tree().filterIsInstance<T>()

  /**
   * Evaluates the condition on the event thread and sleeps 20 ms on the test thread between tries;
   * after 10 s assertTrue fails with "timed out".
   */
  private fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!onEdt(condition)) {
      assertTrue(System.currentTimeMillis() < end, "timed out")
      Thread.sleep(20)
    }
  }

  /** Types [query] into the query bar and presses Enter. */
  private fun BotTimelineController.ask(query: String) = onEdt {
    val area = view.component.all<JBTextArea>().single()
    area.text = query
    // Looks up the Enter binding in the map used when a descendant has focus and runs its action
    // directly, so no focus or real key event is needed.
    val key = area.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0))
    area.actionMap.get(key).actionPerformed(ActionEvent(area, 0, "enter"))
  }

  private fun BotTimelineController.messages() = onEdt { view.component.all<MessagePanel>() }

  /** The height of the row of attachments that the query box shows, laid out as its Compose panel lays it out. */
  private fun QueryAttachmentsPanel.rowHeight(): Int {
    // Stays -1 only if the bar is never laid out; the bar is drawn in its own 400-pixel scene,
    // apart from the Swing panel.
    var height = -1
    val scene = ImageComposeScene(400, 400)
    try {
      scene.setContent { QueryAttachmentsBar(model, Modifier.onSizeChanged { height = it.height }) }
      scene.render()
    } finally {
      scene.close()
    }
    return height
  }

  @Test
  fun `a query from the query bar or from elsewhere reaches the model once and its answer shows as text, code and citations, and a blank one is not sent`() {
    val timeline = timeline()
    // A query of only spaces must not reach the model; the count of prompts is 1 after "Explain".
    timeline.ask("   ")
    timeline.ask("Explain")
    // Each answer brings a like and a dislike toggle, so two toggles mean the first answer is
    // shown and four the second.
    waitFor { timeline.view.component.all<JToggleButton>().size == 2 }
    assertEquals(1, model.prompts.size)
    // Sends through the tool window service instead of the query bar, the other way a query can
    // arrive.
    project.service<BotToolWindowService>().sendQuery(buildPrompt(project) { userMessage { text("Explain more", emptyList()) } }, "Explain more", null, true)
    waitFor { timeline.view.component.all<JToggleButton>().size == 4 }
    // Gives a duplicate send 300 ms to reach the model before the prompts are counted.
    Thread.sleep(300)
    assertEquals(2, model.prompts.size)
    // Destructuring takes the first two message panels, the first question and its answer.
    val (question, answer) = timeline.messages()
    assertTrue(question.all<TextChunkPanel>().single().chunks.single().rawText == "Explain")
    assertEquals(listOf("Here:", "Done."), answer.all<TextChunkPanel>().flatMap { it.chunks }.map { it.rawText })
    assertEquals("val a = 1", answer.all<CodeChunkPanel>().single().chunk.code.text)
    assertEquals(listOf(Citation.Web("https://example.com/a")), answer.all<CitationsPanel>().single().currentCitations())
    // Both queries, typed and sent by the service, land in the query history in order.
    assertEquals(listOf("Explain", "Explain more"), service<StudioBotAppSettings>().queryHistory.map { it.query })
  }

  @Test
  fun `an image pasted in the query box shows above its text, goes to the model with the query and shows in the question`() {
    // Turns attachments on for this test only; finally clears the property even when an assert
    // fails.
    System.setProperty("studiobot.attachments", "true")
    try {
      val timeline = timeline()
      val area = onEdt { timeline.view.component.all<JBTextArea>().single() }
      val box = onEdt { timeline.view.component.all<QueryAttachmentsPanel>().single() }
      // With no attachment the row has height 0; once the pasted image has loaded it is 40 pixels
      // high.
      assertEquals(0, box.rowHeight())
      // Pastes through the area's transfer handler, as a paste of a 2-by-2 image would.
      onEdt { area.transferHandler.importData(TransferHandler.TransferSupport(area, ImageTransferable(BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB)))) }
      waitFor { (box.model.singleOrNull() as? ComposeAttachment.Image)?.painter?.value is LoadablePainter.Loaded }
      assertEquals(40, box.rowHeight())
      timeline.ask("What is this?")
      waitFor { timeline.messages().firstOrNull()?.all<MessageAttachmentsPanel>()?.single()?.isVisible == true }
      // The image travels as one PNG blob chunk in the last message of the single prompt.
      assertEquals(listOf(MimeType.PNG), model.prompts.single().messages.last().chunks.filterIsInstance<Prompt.BlobChunk>().map { it.mimeType })
      // Sending empties the query box's attachments.
      assertTrue(onEdt { box.model.isEmpty() })
    } finally {
      System.clearProperty("studiobot.attachments")
    }
  }

  @Test
  fun `insert at caret writes the code into the open editor, like and dislike rate the answer and report the rating, copy gives markdown and HTML, clearing the history empties the timeline`() {
    // Main.kt is written and opened before the timeline, so insert at caret has an editor with its
    // caret at offset 0.
    root.resolve("Main.kt").writeText("fun main() {}\n")
    host.show(root.resolve("Main.kt").toString())
    val events = MutableSharedFlow<SmlConversation>()
    val timeline = timeline(events)
    val metadata = SmlMetadata(7)
    runBlocking {
      // MutableSharedFlow() has no buffer, so each emit waits until the timeline's collector takes
      // the event; without a collector the events would be dropped.
      listOf(SmlConversation.Request("Explain"), SmlConversation.CodeChunk("val a = 1", metadata, MimeType.KOTLIN),
             SmlConversation.TextChunk("Done.", metadata), SmlConversation.CitationsChunk(listOf(Citation.Web("https://example.com/a")), metadata),
             SmlConversation.EndOfMessage(metadata)).forEach { events.emit(it) }
    }
    waitFor { timeline.view.component.all<JToggleButton>().size == 2 }
    val answer = timeline.messages().last()

    val insert = answer.all<CodeChunkPanel>().single().chunk.actions.filterIsInstance<ChunkAction.InsertAtCursor>().single()
    onEdt { ActionManager.getInstance().perform(insert, "test", answer, null) }
    // The caret sits at offset 0, so the code goes before the existing text, with no separator.
    assertEquals("val a = 1fun main() {}\n", FileEditorManager.getInstance(project).selectedTextEditor!!.document.text)

    // The answer's two toggles are like, then dislike; clicking dislike deselects like, and each
    // click reports one feedback event.
    val (like, dislike) = answer.all<JToggleButton>()
    onEdt { like.doClick() }
    assertTrue(like.isSelected && !dislike.isSelected)
    onEdt { dislike.doClick() }
    assertTrue(!like.isSelected && dislike.isSelected)
    assertEquals(listOf(MessageFeedbackModel.Rating.Upvoted, MessageFeedbackModel.Rating.Downvoted), provider.events.map { (it as ChatBotEvent.UserFeedback).feedbackState })

    onEdt { answer.all<SelectableTextPane>().first().performCopy(DataContext.EMPTY_CONTEXT) }
    val copied = CopyPasteManager.getInstance().contents!!
    // The markdown copy holds the fenced Kotlin code, then the text, then a Sources heading that
    // lists the citation.
    assertEquals("```kotlin\nval a = 1\n```\n\nDone.\n\n**\uD83D\uDD17 Sources**\n * https://example.com/a", copied.getTransferData(RichTextTransferable.MARKDOWN))
    val html = copied.getTransferData(RichTextTransferable.HTML) as String
    assertTrue("<code class=\"language-kotlin\">val a = 1" in html && "<p>Done.</p>" in html, html)

    // Clearing the chat history must empty both the timeline and the stored query history.
    service<HistoryManager>().clearHistory(ResponseMode.Chat)
    waitFor { timeline.messages().isEmpty() }
    assertTrue(service<StudioBotAppSettings>().queryHistory.isEmpty())
  }

  @Test
  fun `a conversation kept in the history shows again, its code with the actions of its language, when the timeline opens`() {
    // A history kept in one file per response mode under the project directory, filled before the
    // timeline opens, so the timeline loads it at start.
    val history = HistoryManagerImpl(scope, { root.resolve("history-$it.bin") }, ContextDrawerPersister())
    listOf(SmlConversation.Request("Explain"), SmlConversation.CodeChunk("val a = 1", SmlMetadata.NONE, MimeType.KOTLIN), SmlConversation.EndOfMessage(SmlMetadata.NONE))
      .forEach(history.getBuffer(ResponseMode.Chat)::addEntry)
    val timeline = timeline(historyManager = history)
    waitFor { timeline.messages().lastOrNull()?.all<CodeChunkPanel>()?.isNotEmpty() == true }
    val code = timeline.messages().last().all<CodeChunkPanel>().single().chunk
    assertEquals("val a = 1", code.code.text)
    // The Kotlin code must carry exactly one insert-at-caret action.
    assertEquals(1, code.actions.filterIsInstance<ChunkAction.InsertAtCursor>().size)
  }

  @Test
  fun `markdown becomes HTML with raw HTML escaped, links only as text unless to files, and long words breakable`() {
    // Raw HTML is escaped, a web link keeps only its text, a file link stays a link, and the
    // 30-letter word gets a <wbr> after its first 20 letters.
    val html = MarkdownConverter().mdToHtml("Use **bold**, `code`, <b>raw</b>, [docs](https://example.com), [file](file:///a.kt) and ${"x".repeat(30)}")
    assertTrue("<strong>bold</strong>" in html && "<code>code</code>" in html && "&lt;b&gt;raw&lt;/b&gt;" in html, html)
    assertTrue("docs" in html && "https://example.com" !in html && "<a href=\"file:///a.kt\">file</a>" in html, html)
    assertTrue("${"x".repeat(20)}<wbr>${"x".repeat(10)}" in html, html)
  }

  @Test
  fun `the timeline keeps the last 16 messages, and its query box works only while the model is ready`() {
    val events = MutableSharedFlow<SmlConversation>()
    val timeline = timeline(events)
    // Nine rounds give 18 messages, each round waiting for its answer to show; keeping the last 16
    // drops round 0, leaving rounds 1 to 8.
    repeat(9) {
      runBlocking { listOf(SmlConversation.Request("Question $it"), SmlConversation.TextChunk("Answer $it"), SmlConversation.EndOfMessage(SmlMetadata.NONE)).forEach { e -> events.emit(e) } }
      waitFor { timeline.messages().lastOrNull()?.all<TextChunkPanel>()?.singleOrNull()?.chunks?.single()?.rawText == "Answer $it" }
    }
    val texts = timeline.messages().map { it.all<TextChunkPanel>().single().chunks.single().rawText }
    assertEquals((1..8).flatMap { listOf("Question $it", "Answer $it") }, texts)

    val area = onEdt { timeline.view.component.all<JBTextArea>().single() }
    // The timeline rereads the provider's state when settings are announced as changed: Onboarding
    // disables the query area and Ready enables it again.
    provider.state = ModelProvider.State.Onboarding()
    StudioBotSettingsNotificationService.getInstance().notifySettingsUpdated()
    waitFor { !area.isEnabled }
    provider.state = ModelProvider.State.Ready
    StudioBotSettingsNotificationService.getInstance().notifySettingsUpdated()
    waitFor { area.isEnabled }
  }
}
