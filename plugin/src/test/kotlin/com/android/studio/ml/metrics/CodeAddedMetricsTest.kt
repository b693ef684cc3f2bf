/*
 * Drives SmlCodeAddedMetricsServiceImpl with real documents from a Kotlin core environment. The
 * only model provider there appends every SmlCodeReportEvent it receives to a shared list. Each
 * test sets a code-adding action, either directly or through the action listener, edits a document
 * inside a write command, and compares the recorded CodeAdded events, with their counts and
 * sources. The companion builds the environment once for the class: a temporary project root, the
 * aiexclude file type and index, an always-share setting, a stub editor factory whose multicaster
 * the documents are wired to, and the provider. The event list is cleared before each test, and
 * each test's service is disposed after it.
 */
package com.android.studio.ml.metrics

import com.android.studio.ml.CompletionModel
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlCodeAddedListener
import com.android.studio.ml.SmlCodeCompletionRequest
import com.android.studio.ml.SmlCodeReportEvent
import com.android.studio.ml.SmlCodeReportEvent.CodeAdded
import com.android.studio.ml.SmlCodeReportEvent.Source
import com.android.studio.ml.aiexclude.AiExcludeIndex
import com.android.studio.ml.api.AiExcludeServiceImpl
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.tools.idea.editing.metrics.CodeEditedMetricsService
import com.android.tools.idea.editing.metrics.CodeEditingAction
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.StudioBot
import com.intellij.core.CoreApplicationEnvironment
import com.intellij.mock.MockApplication
import com.intellij.mock.MockProject
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.AnActionResult
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.ex.AnActionListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.actions.EnterAction
import com.intellij.openapi.editor.deleteString
import com.intellij.openapi.editor.impl.DocumentWriteAccessGuard
import com.intellij.openapi.editor.insertString
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.StandardFileSystems
import com.intellij.util.indexing.FileBasedIndexExtension
import java.nio.file.Files
import kotlin.io.path.writeText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class CodeAddedMetricsTest {
  /**
   * With Dispatchers.Unconfined, work starts in the calling thread until its first suspension; the
   * asserts read events straight after the edits.
   */
  private val service = SmlCodeAddedMetricsServiceImpl(CoroutineScope(SupervisorJob()), Dispatchers.Unconfined)

  @BeforeEach
  fun clear() = events.clear()

  @AfterEach
  fun stop() = Disposer.dispose(service)

  /** A document of file [name] under the project, shown in an editor: its changes reach the editors' multicaster, which the service hears. */
  private fun document(name: String, text: String): Document {
    // Writes the text to disk under the project root, then refreshes the local file system so the
    // file can be found.
    val file = StandardFileSystems.local().refreshAndFindFileByPath(root.resolve(name).apply { writeText(text) }.toString())!!
    return FileDocumentManager.getInstance().getDocument(file)!!.apply { addDocumentListener(EditorFactory.getInstance().eventMulticaster) }
  }

  /**
   * A null action leaves whatever action the service currently holds; the change runs inside a
   * write command on the project.
   */
  private fun edit(action: CodeAddingAction?, change: () -> Unit) {
    action?.let { service.setCodeAddingAction(it) }
    WriteCommandAction.runWriteCommandAction(project, change)
  }

  @Test
  fun `added characters are counted per source of the action in progress`() {
    val doc = document("Main.kt", "fun main() {}\n")
    // "val" is 3 characters, so typing gives CodeAdded(3, TYPING).
    edit(CodeAddingAction.Typing) { doc.insertString(0, "val") }
    // " x = 42\n" is 8 characters, all counted as completion.
    edit(CodeAddingAction.AiCodeCompletion) { doc.insertString(3, " x = 42\n") }
    // "// generated\n" is 13 characters.
    edit(CodeAddingAction.AiCodeGeneration) { doc.insertString(0, "// generated\n") }
    service.clearCodeAddingAction()
    // No action is set after clearing, so the single newline is reported as UNKNOWN.
    edit(null) { doc.insertString(0, "\n") }
    assertEquals(listOf(CodeAdded(3, Source.TYPING), CodeAdded(8, Source.AI_CODE_COMPLETION), CodeAdded(13, Source.AI_CODE_GENERATION), CodeAdded(1, Source.UNKNOWN)), events)
  }

  @Test
  fun `a new line is one typed character and the IDE's indent, paired enclosures are typed, deletions and aiexcluded files report nothing`() {
    val doc = document("Lines.kt", "fun f() {}\n")
    // The 5 characters "\n    " split into 1 typed for the newline and 4 for the IDE's indent.
    edit(CodeAddingAction.NewLine) { doc.insertString(9, "\n    ") }
    // Under NewLine, two spaces with no newline all count as IDE_ACTION, giving CodeAdded(2,
    // IDE_ACTION).
    edit(CodeAddingAction.NewLine) { doc.insertString(0, "  ") }
    // The two characters of the pair are counted as typed.
    edit(CodeAddingAction.PairedEnclosureInserted("()")) { doc.insertString(0, "()") }
    // Deletion adds no event.
    edit(CodeAddingAction.Typing) { doc.deleteString(0, 2) }
    // Excludes Secret.kt, so the insertion into it below reports nothing; the root is shared
    // across the class, so the file is deleted again before the assert.
    root.resolve(".aiexclude").writeText("Secret.kt\n")
    val secret = document("Secret.kt", "val key = 1\n")
    edit(CodeAddingAction.Typing) { secret.insertString(0, "private ") }
    root.resolve(".aiexclude").toFile().delete()
    assertEquals(listOf(CodeAdded(1, Source.TYPING), CodeAdded(4, Source.IDE_ACTION), CodeAdded(2, Source.IDE_ACTION), CodeAdded(2, Source.TYPING)), events)
  }

  @Test
  fun `typing and Enter told to the registered action listener are counted as typed, and what follows them is not`() {
    val app = ApplicationManager.getApplication() as MockApplication
    // Registers this test's service for lookups by the listener.
    app.registerService(SmlCodeAddedMetricsService::class.java, service)
    val tracker = ActionHistoryTracker(CoroutineScope(SupervisorJob()))
    app.registerService(ActionHistoryTracker::class.java, tracker)
    val listener = CodeAddedActionListener()
    // The message bus reaches the tracker, as the next assert on lastAction shows.
    app.messageBus.syncPublisher(AnActionListener.TOPIC).beforeEditorTyping('x', DataContext { null })
    assertEquals(ActionType.Typing('x'), tracker.lastAction)
    val doc = document("Typed.kt", "\n")
    val context = DataContext { null }
    listener.beforeEditorTyping('x', context)
    // One character between beforeEditorTyping and afterEditorTyping gives CodeAdded(1, TYPING).
    edit(null) { doc.insertString(0, "x") }
    listener.afterEditorTyping('x', context)
    val enter = EnterAction()
    val event = AnActionEvent.createEvent(enter, context, null, "Editor", ActionUiKind.NONE, null)
    listener.beforeActionPerformed(enter, event)
    // A bare newline under Enter gives CodeAdded(1, TYPING) and CodeAdded(0, IDE_ACTION), since
    // there is no indent.
    edit(null) { doc.insertString(1, "\n") }
    listener.afterActionPerformed(enter, event, AnActionResult.PERFORMED)
    // After afterActionPerformed no action remains, so "y" is reported as UNKNOWN.
    edit(null) { doc.insertString(0, "y") }
    assertEquals(listOf(CodeAdded(1, Source.TYPING), CodeAdded(1, Source.TYPING), CodeAdded(0, Source.IDE_ACTION), CodeAdded(1, Source.UNKNOWN)), events)
  }

  @Test
  fun `an AI edit about to happen reaches the host's code-editing metrics through the registered listener`() {
    val metrics = CodeEditedMetricsService()
    (ApplicationManager.getApplication() as MockApplication).registerService(CodeEditedMetricsService::class.java, metrics)
    val area = ApplicationManager.getApplication().extensionArea
    // Registered under the companion's disposable, so the listener stays for the rest of the
    // class.
    CoreApplicationEnvironment.registerExtensionPoint(area, AiCodeEditingActionListener.EP_NAME, AiCodeEditingActionListener::class.java)
    area.getExtensionPoint(AiCodeEditingActionListener.EP_NAME).registerExtension(AndroidAiCodeEditingActionListener(), disposable)
    // The static setter passes PASTE_FROM_AI_CHAT to the registered listener, which sets
    // PasteFromAiChat on the host's metrics service.
    AiCodeEditingActionListener.setCodeEditingAction(AiCodeEditingActionListener.CodeEditingAction.PASTE_FROM_AI_CHAT)
    assertEquals(CodeEditingAction.PasteFromAiChat, metrics.codeEditingAction)
  }

  companion object {
    /**
     * Disposed once, in the AfterAll method.
     */
    private val disposable = Disposer.newDisposable()
    /**
     * Symbolic links in the temporary path are resolved before it is given to the file system.
     */
    private val root = Files.createTempDirectory("proj").toRealPath()
    private val events = mutableListOf<SmlCodeReportEvent>()
    private lateinit var project: MockProject

    /**
     * The chat and completion models throw if used; only the code-added listener, the ready state
     * and the enabled flag take part in these tests.
     */
    private val provider = object : ModelProvider {
      override val id = "com.example.MetricsModel"
      override val model: Model get() = error("no chat")
      override val completionModel = object : CompletionModel {
        override suspend fun complete(req: SmlCodeCompletionRequest) = error("no completion")
        override fun isSupportedLanguage(mimeType: MimeType) = true
      }
      override val codeAddedListener = object : SmlCodeAddedListener { override fun handleEvent(event: SmlCodeReportEvent) { events += event } }
      override val state = ModelProvider.State.Ready
      override fun isEnabled() = true
      override fun isGeoLocked() = false
    }

    init {
      // Set before the environment is created.
      System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
      val env = KotlinCoreEnvironment.createForProduction(disposable, CompilerConfiguration(), EnvironmentConfigFiles.JVM_CONFIG_FILES)
      // A file named .aiexclude has the extension "aiexclude", so it is typed as plain text.
      env.projectEnvironment.environment.registerFileType(PlainTextFileType.INSTANCE, "aiexclude")
      project = env.project as MockProject
      project.setBaseDir(StandardFileSystems.local().refreshAndFindFileByPath(root.toString()))
      val app = env.projectEnvironment.environment
      app.registerApplicationService(StudioBot::class.java, StudioBot())
      app.registerApplicationService(AiExcludeServiceImpl::class.java, AiExcludeServiceImpl())
      // Context sharing is always on for these tests.
      app.registerApplicationService(StudioBotAppSettings::class.java, StudioBotAppSettings().apply { contextSharingMode = ContextSharingMode.AlwaysShare })
      app.registerApplicationService(ProjectManager::class.java, ProjectManager(project))
      // Creating editors throws; documents still reach the factory's multicaster through the
      // listener that document() adds.
      app.registerApplicationService(EditorFactory::class.java, object : EditorFactory() {
        override fun createEditor(document: Document, project: Project?) = error("no editors")
        override fun createViewer(document: Document, project: Project?) = error("no editors")
        override fun releaseEditor(editor: Editor) {}
      })
      val area = ApplicationManager.getApplication().extensionArea
      CoreApplicationEnvironment.registerExtensionPoint(area, FileBasedIndexExtension.EXTENSION_POINT_NAME, FileBasedIndexExtension::class.java)
      // The aiexclude index, as a file-based index extension.
      area.getExtensionPoint(FileBasedIndexExtension.EXTENSION_POINT_NAME).registerExtension(AiExcludeIndex(), disposable)
      // Registered without any extension.
      CoreApplicationEnvironment.registerExtensionPoint(area, DocumentWriteAccessGuard.EP_NAME, DocumentWriteAccessGuard::class.java)
      CoreApplicationEnvironment.registerExtensionPoint(area, ModelProvider.EP_NAME, ModelProvider::class.java)
      area.getExtensionPoint(ModelProvider.EP_NAME).registerExtension(provider, disposable)
    }

    @JvmStatic @AfterAll fun dispose() = Disposer.dispose(disposable)
  }
}
