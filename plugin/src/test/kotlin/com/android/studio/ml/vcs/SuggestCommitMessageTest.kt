/*
 * Tests the commit-message suggestion action on a core-environment project rooted in a temporary
 * folder. A fake model always answers "Greet louder" and records every prompt it receives. The
 * companion object builds the shared environment once for the class: it sets system properties,
 * registers file types, services, the aiexclude index and the model provider, and disposes all of
 * it after every test has run. Each test builds a fake commit dialog from changes and unversioned
 * files, wraps it in an action event and calls update; the first test also calls actionPerformed
 * and polls the dialog for the message.
 */
package com.android.studio.ml.vcs

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.ReadyProvider
import com.android.studio.ml.aiexclude.AiExcludeIndex
import com.android.studio.ml.api.AiExcludeServiceImpl
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.core.CoreApplicationEnvironment
import com.intellij.mock.MockProject
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.VcsDataKeys
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.ContentRevision
import com.intellij.openapi.vcs.changes.CurrentContentRevision
import com.intellij.openapi.vcs.changes.patch.BlobIndexUtil
import com.intellij.openapi.vfs.StandardFileSystems
import com.intellij.util.indexing.FileBasedIndexExtension
import com.intellij.vcs.commit.CommitMessageUi
import com.intellij.vcs.commit.CommitWorkflowUi
import java.nio.file.Files
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText
import kotlinx.coroutines.flow.flowOf
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SuggestCommitMessageTest {
  /** A committed revision of the file at [path]. */
  private class Committed(path: String, override val content: String?, private val bytes: ByteArray? = null) : ContentRevision {
    /**
     * The path is resolved against the temporary root, so it matches the working-copy path of the
     * same file.
     */
    override val file = FilePath(root.resolve(path).toString())
    /**
     * When no bytes are given, the interface's own contentAsBytes is used.
     */
    override val contentAsBytes get() = bytes ?: super.contentAsBytes
  }

  /**
   * A fake commit dialog that exposes only the included changes, the unversioned files and a
   * writable message field, which is where the action puts its result.
   */
  private class Dialog(override val includedChanges: List<Change>, override val includedUnversionedFiles: List<FilePath>) : CommitWorkflowUi {
    override val commitMessageUi = object : CommitMessageUi { override var text = "" }
  }

  /**
   * Writes the working-copy text to disk before returning the path, so current revisions read real
   * file content.
   */
  private fun current(path: String, text: String) = FilePath(root.resolve(path).apply { writeText(text) }.toString())

  /**
   * The data context answers only PROJECT and COMMIT_WORKFLOW_UI; every other key gets null.
   */
  private fun event(dialog: Dialog) = AnActionEvent.createEvent(action, DataContext { id ->
    mapOf(CommonDataKeys.PROJECT.name to project, VcsDataKeys.COMMIT_WORKFLOW_UI.name to dialog)[id]
  }, null, "commit", ActionUiKind.NONE, null)

  /**
   * The base presentation text is set here; when the action is disabled, update appends the reason
   * to it, as the second test shows.
   */
  private val action = SuggestCommitMessageAction().apply { templatePresentation.text = "Suggest Commit Message" }

  @Test
  fun `the message is asked for with the diff of the included changes, aiexcluded files left out, and put in the commit dialog`() {
    // The root .aiexclude lists Secret.kt, so its change must not reach the prompt.
    root.resolve(".aiexclude").writeText("Secret.kt\n")
    // The committed revision of logo.png below holds a different byte array, so the file appears
    // as a changed binary file.
    root.resolve("logo.png").writeBytes(byteArrayOf(80, 78, 71, 0, 1, 3))
    val dialog = Dialog(
      listOf(
        Change(Committed("Main.kt", "fun main() {\n  println(\"hi\")\n}\n"), CurrentContentRevision(current("Main.kt", "fun main() {\n  println(\"hello\")\n}\n"))),
        Change(Committed("Secret.kt", "val key = 1\n"), CurrentContentRevision(current("Secret.kt", "val key = 2\n"))),
        Change(Committed("logo.png", null, byteArrayOf(80, 78, 71, 0, 1, 2)), CurrentContentRevision(FilePath(root.resolve("logo.png").toString()))),
      ),
      listOf(current("New.kt", "val x = 1\n")),
    )
    val event = event(dialog)
    action.update(event)
    // With AlwaysShare in effect, update must enable the action.
    assertTrue(event.presentation.isEnabled)
    action.actionPerformed(event)
    val deadline = System.currentTimeMillis() + 10_000
    // The message may arrive after actionPerformed returns, so the test polls every 20 ms up to a
    // 10-second deadline instead of waiting without limit.
    while (dialog.commitMessageUi.text.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
    assertEquals("Greet louder", dialog.commitMessageUi.text)
    // Exactly one prompt reached the model: a system message followed by a user message.
    val prompt = prompts.single()
    assertEquals(listOf(Prompt.SystemMessage::class, Prompt.UserMessage::class), prompt.messages.map { it::class })
    // The user message's single text chunk is a unified diff. Main.kt shows the changed line with
    // one line of context on each side, New.kt shows as an addition from /dev/null, logo.png shows
    // only a binary header with two blob hashes, and Secret.kt is absent.
    assertEquals(
      """
      --- a/Main.kt
      +++ b/Main.kt
      @@ -1,3 +1,3 @@
       fun main() {
      -  println("hi")
      +  println("hello")
       }
      --- /dev/null
      +++ b/New.kt
      @@ -0,0 +1,1 @@
      +val x = 1
      diff --git a/logo.png b/logo.png
      index d5d07bb721f2398f19a9d6740bbcb2d30ca29151..cfe62f44d14d168d19b6e219b669524680d72bad
      """.trimIndent() + "\n",
      (prompt.messages[1].chunks.single() as Prompt.TextChunk).text,
    )
  }

  @Test
  fun `without context sharing the action says why it is off, and a file added outside Git hashes as not committed`() {
    // NeverShare must turn the action off even though a file is included.
    settings.contextSharingMode = ContextSharingMode.NeverShare
    val event = event(Dialog(emptyList(), listOf(current("Other.kt", "val y = 2\n"))))
    action.update(event)
    // The mode is restored straight after update, because both tests share the companion's
    // settings instance.
    settings.contextSharingMode = ContextSharingMode.AlwaysShare
    assertFalse(event.presentation.isEnabled)
    // The disabled text is the base text with the reason appended in parentheses.
    assertEquals("Suggest Commit Message (requires Gemini context to be enabled)", event.presentation.text)
    // getSha1 maps a null array to NOT_COMMITTED_HASH and hashes an empty array to a fixed digest.
    assertEquals(listOf(BlobIndexUtil.NOT_COMMITTED_HASH, "e69de29bb2d1d6434b8b29ae775ad8c2e48c5391"), listOf(null, ByteArray(0)).map { it.getSha1() })
  }

  companion object {
    private val disposable = Disposer.newDisposable()
    /**
     * root is the canonical path with symlinks resolved, and every FilePath in the tests is built
     * from it.
     */
    private val root = Files.createTempDirectory("repo").toRealPath()
    /**
     * Shared by both tests; the first test's single() holds only while it is the one test that
     * triggers generation.
     */
    private val prompts = mutableListOf<Prompt>()
    /**
     * Registered below as the application settings service, so tests change the mode by changing
     * this instance.
     */
    private val settings = StudioBotAppSettings().apply { contextSharingMode = ContextSharingMode.AlwaysShare }
    /**
     * Assigned in init, once the environment exists.
     */
    private lateinit var project: MockProject

    /**
     * config throws. generateContent records the prompt as soon as the flow is created, before
     * anything collects it, and emits one fixed text.
     */
    private val provider = ReadyProvider(object : Model {
      override fun config() = error("no config")
      override fun generateContent(prompt: Prompt, config: com.android.tools.idea.studiobot.GenerationConfig) =
        flowOf<Content>(Content.TextContent("Greet louder")).also { prompts += prompt }
    })

    init {
      System.setProperty("commit.message.suggestion", "true")
      // A new temporary system path keeps index data from other runs out of this environment.
      System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
      val env = KotlinCoreEnvironment.createForProduction(disposable, CompilerConfiguration(), EnvironmentConfigFiles.JVM_CONFIG_FILES)
      // Registers "aiexclude" as a plain-text extension, so the .aiexclude file has a known file
      // type.
      env.projectEnvironment.environment.registerFileType(PlainTextFileType.INSTANCE, "aiexclude")
      project = env.project as MockProject
      // The base directory is the temp root, found through a refresh so that the newly created
      // folder is visible in the virtual file system.
      project.setBaseDir(StandardFileSystems.local().refreshAndFindFileByPath(root.toString()))
      project.registerService(ProjectCoroutineScope::class.java, ProjectCoroutineScope())
      val app = env.projectEnvironment.environment
      app.registerApplicationService(StudioBot::class.java, StudioBot())
      app.registerApplicationService(AiExcludeServiceImpl::class.java, AiExcludeServiceImpl())
      app.registerApplicationService(StudioBotAppSettings::class.java, settings)
      val area = ApplicationManager.getApplication().extensionArea
      CoreApplicationEnvironment.registerExtensionPoint(area, FileBasedIndexExtension.EXTENSION_POINT_NAME, FileBasedIndexExtension::class.java)
      // The aiexclude index is added as a file-based index extension tied to the shared
      // disposable.
      area.getExtensionPoint(FileBasedIndexExtension.EXTENSION_POINT_NAME).registerExtension(AiExcludeIndex(), disposable)
      CoreApplicationEnvironment.registerExtensionPoint(area, ModelProvider.EP_NAME, ModelProvider::class.java)
      area.getExtensionPoint(ModelProvider.EP_NAME).registerExtension(provider, disposable)
    }

    /**
     * Disposes the shared environment once, after all tests in the class.
     */
    @JvmStatic @AfterAll fun dispose() = Disposer.dispose(disposable)
  }
}
