/*
 * Builds a mock project whose base path is a temporary directory, with an AiExcludeService proxy
 * that excludes any file whose name starts with "secret". Each test lays out a small tree and asks
 * ConfigurablePromptProvider for a prompt. The checks cover the system message's instructions, the
 * context message's tree chunk and its attached files. They also check that a provider given only
 * instructions produces a single message.
 */
package com.android.studio.ml.npa

import com.android.tools.idea.studiobot.AiExcludeService
import com.android.tools.idea.studiobot.AiExcludeService.ExclusionStatus
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.InvocationContext
import com.intellij.mock.MockProject
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import java.lang.reflect.Proxy
import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ConfigurablePromptProviderTest {
  private val disposable = Disposer.newDisposable()
  private val root = Files.createTempDirectory("proj").toRealPath()

  private val project = run {
    // The environment's own project is not used; the MockProject below is.
    KotlinCoreEnvironment.createForProduction(disposable, CompilerConfiguration(), EnvironmentConfigFiles.JVM_CONFIG_FILES)
    object : MockProject(null, disposable) { override fun getBasePath() = root.toString() }.apply {
      // Files named secret are excluded from what the assistant sees.
      registerService(AiExcludeService::class.java, Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AiExcludeService::class.java)) { _, _, args ->
        if ((args[0] as VirtualFile).name.startsWith("secret")) ExclusionStatus.EXCLUDED_BY_AIEXCLUDE else ExclusionStatus.ALLOWED
      } as AiExcludeService)
    }
  }

  @AfterEach
  fun dispose() = Disposer.dispose(disposable)

  @Test
  fun `the prompt holds the instructions, the project's tree and its build files`() {
    root.resolve("app/src").createDirectories()
    // The root build directory is absent from the expected tree.
    root.resolve("build/out").createDirectories()
    root.resolve("app/build.gradle.kts").writeText("plugins {}")
    root.resolve("app/src/Main.kt").writeText("fun main() {}")
    root.resolve("app/secret.txt").writeText("key")
    val provider = ConfigurablePromptProvider("Write the app.", true, listOf("app/build.gradle.kts", "gradle/libs.versions.toml", "app/secret.txt"))

    val messages = provider.prompt(InvocationContext(project)).messages
    assertEquals("Write the app.", ((messages[0] as Prompt.SystemMessage).chunks.single() as Prompt.TextChunk).text)
    val context = messages[1] as Prompt.ContextMessage
    // The tree is the context message's second chunk; build/ and secret.txt are not in it.
    assertEquals("```text\napp/\n  build.gradle.kts\n  src/\n    Main.kt\n```\n", (context.chunks[1] as Prompt.TextChunk).text)
    // Of the three listed paths, libs.versions.toml was never written and secret.txt is excluded,
    // leaving one file.
    assertEquals(listOf("build.gradle.kts" to "plugins {}"), context.files.map { it.virtualFile.name to it.content })

    // With only instructions the prompt has just the system message.
    assertEquals(1, ConfigurablePromptProvider("Plan.").prompt(InvocationContext(project)).messages.size)
  }
}
