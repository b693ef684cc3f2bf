/*
 * Checks that the build-error quick fix, with context sharing set to never share, stages a fixed
 * explanation question in the chat tool window. The companion sets a temporary IDE system path and
 * creates a Kotlin core project whose base directory is a temporary folder. It registers StudioBot
 * and the never-share settings as application services. The test replaces BotToolWindowService
 * with a reflection proxy that records what the fix stages.
 */
package com.android.studio.ml.gradle

import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.tools.idea.gradle.project.build.events.GradleErrorContext
import com.android.tools.idea.studiobot.StudioBot
import com.intellij.mock.MockProject
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import java.lang.reflect.Proxy
import java.nio.file.Files
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BuildIssueQuickFixTest {
  @Test
  fun `without context sharing the build error's quick fix stages its question in the chat`() {
    val staged = mutableListOf<Any?>()
    project.registerService(BotToolWindowService::class.java, Proxy.newProxyInstance(javaClass.classLoader, arrayOf(BotToolWindowService::class.java)) { _, m, a ->
      if (m.name == "stageQueryInToolWindow") staged += a[0]; null
    } as BotToolWindowService)
    val fix = OpenStudioBotBuildIssueQuickFix(GradleErrorContext(":app:compileDebugKotlin", "Unresolved reference: foo"))
    // get() blocks until the future returned by the quick fix completes, so the staged list is
    // filled before the assertion.
    fix.runQuickFix(project, DataContext.EMPTY_CONTEXT).get()
    // The question puts the task path in backticks and the error message in a fenced block.
    assertEquals(listOf("Explain this build error in task `:app:compileDebugKotlin` and how to fix it:\n```\nUnresolved reference: foo\n```"), staged)
  }

  companion object {
    private val disposable = Disposer.newDisposable()
    private val project: MockProject

    init {
      // Set before the environment is created, so system files go to a new temporary directory.
      System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
      val env = KotlinCoreEnvironment.createForProduction(disposable, CompilerConfiguration(), EnvironmentConfigFiles.JVM_CONFIG_FILES)
      project = env.project as MockProject
      // The base directory is looked up by the real path of a new temporary directory.
      project.setBaseDir(LocalFileSystem.getInstance().findFileByPath(Files.createTempDirectory("proj").toRealPath().toString()))
      env.projectEnvironment.environment.registerApplicationService(StudioBot::class.java, StudioBot())
      env.projectEnvironment.environment.registerApplicationService(StudioBotAppSettings::class.java, StudioBotAppSettings().apply { contextSharingMode = ContextSharingMode.NeverShare })
    }

    @JvmStatic @AfterAll fun dispose() = Disposer.dispose(disposable)
  }
}
