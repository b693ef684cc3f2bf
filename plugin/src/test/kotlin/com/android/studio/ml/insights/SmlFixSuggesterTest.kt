/*
 * Exercises SmlFixSuggester through the FixSuggester extension point. It uses a model provider
 * whose model replays whatever `answer` holds at the moment of the call. Each test instance gets
 * its own disposable and Kotlin environment, and these are disposed after every test. The single
 * test asks for a fix three times. The first answer is streamed in small text fragments, the
 * second comes as paragraph-sized pieces carrying SML metadata, and the third has no code. The
 * first two must give the same new file text, and the third must fail with a message.
 */
package com.android.studio.ml.insights

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.ReadyProvider
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.doNothingProxy
import com.android.studio.ml.point
import com.android.tools.idea.insights.ai.FixSuggester
import com.android.tools.idea.insights.ai.transform.TransformDiffViewerEvent
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.mock.MockApplication
import com.intellij.mock.MockProject
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.runBlocking
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SmlFixSuggesterTest {
  private val disposable = Disposer.newDisposable()
  private val project = KotlinCoreEnvironment.createForProduction(disposable, CompilerConfiguration(), EnvironmentConfigFiles.JVM_CONFIG_FILES).project as MockProject
  /**
   * generateContent reads this on every call, so reassigning it between fix() calls changes what
   * the next request receives.
   */
  private var answer = listOf<Content>()

  init {
    val app = ApplicationManager.getApplication() as MockApplication
    app.registerService(StudioBot::class.java, StudioBot())
    app.registerService(StudioBotAppSettings::class.java, StudioBotAppSettings().apply { contextSharingMode = ContextSharingMode.AlwaysShare })
    // Every Model member goes to doNothingProxy except generateContent, which is the only call the
    // fix path needs answered here.
    val model = object : Model by doNothingProxy<Model>() {
      override fun generateContent(prompt: Prompt, config: GenerationConfig) = answer.asFlow()
    }
    // The model is wrapped in ReadyProvider so the suggester finds a provider for it on the
    // ModelProvider extension point.
    app.extensionArea.point(disposable, ModelProvider.EP_NAME.name, ModelProvider::class.java, ReadyProvider(model))
    app.extensionArea.point(disposable, FixSuggester.EP_NAME.name, FixSuggester::class.java, SmlFixSuggester())
  }

  @AfterEach
  fun tearDown() = Disposer.dispose(disposable)

  @Test
  fun `an issue's fix is the new text a local model's fragments or the remote model's blocks give for each file, and an answer without one says so`() {
    // The file is written on disk and then located through a VFS refresh, because the suggester
    // takes VirtualFiles and the result map is keyed by them.
    val file = File(Files.createTempDirectory("fix").toFile(), "Main.kt").apply { writeText("fun main() = null!!\n") }
      .let { LocalFileSystem.getInstance().refreshAndFindFileByPath(it.path)!! }
    // single() requires exactly one FixSuggester to be registered, and first() keeps only the
    // first event of the suggestion flow.
    fun fix() = runBlocking { FixSuggester.EP_NAME.extensionList.single().suggestFix(project, "NullPointerException in main", listOf(file), disposable).first() }
    // chunked(7) cuts the answer into 7-character fragments, for example "The val" and "ue is n".
    // The path line and the code fence straddle fragments, so the suggester must join them before
    // parsing.
    answer = "The value is null.\n${file.path}\n```kotlin\nfun main() = Unit\n```\n".chunked(7).map { Content.TextContent(it) }
    // The fix maps the file to the fenced code without its trailing newline.
    assertEquals(mapOf(file to "fun main() = Unit"), (fix() as TransformDiffViewerEvent.FixReady).newTexts)
    // The remote model's paragraphs and code blocks, as its answer's split at blank lines leaves them.
    answer = listOf("The value is null.", "${file.path}\n", "```kotlin\nfun main() = Unit\n```").map { Content.TextContent(it, metadata = mapOf("SML_METADATA" to SmlMetadata.NONE)) }
    // The paragraph-sized pieces with metadata give the same text as the streamed fragments.
    assertEquals(mapOf(file to "fun main() = Unit"), (fix() as TransformDiffViewerEvent.FixReady).newTexts)
    answer = listOf(Content.TextContent("Check the value."))
    // An answer with no path and no code block gives Failed with this message instead of FixReady.
    assertEquals("The model suggested no change to the files", (fix() as TransformDiffViewerEvent.Failed).message)
  }
}
