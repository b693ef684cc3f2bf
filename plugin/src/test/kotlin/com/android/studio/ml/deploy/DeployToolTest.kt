/*
 * Tests the deploy tool as the agent's tool set exposes it, on a temp project folder. Each test
 * gets its own environment and disposable, and the init loads the plugin descriptor so that
 * ToolsProvider can find the tool. The helper then runs the tool's handler synchronously, and the
 * tests read its error or status. The debug test drives handleDebug with a hand-made process
 * handler that ends on demand.
 */
package com.android.studio.ml.deploy

import com.android.sml.host.Host
import com.android.sml.host.Plugin
import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.execution.RunManager
import com.intellij.execution.process.ProcessHandler
import com.intellij.mock.MockProject
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The agent's deploy tool as the descriptor and the tool set join it, on a project folder that holds no Gradle build. */
class DeployToolTest {
  private val disposable = Disposer.newDisposable()
  private val env = KotlinCoreEnvironment.createForProduction(disposable, CompilerConfiguration(), EnvironmentConfigFiles.JVM_CONFIG_FILES)
  private val project = env.project as MockProject
  private val dir = Files.createTempDirectory("deploy").toFile()

  init {
    project.setBaseDir(LocalFileSystem.getInstance().refreshAndFindFileByPath(dir.path))
    Plugin(Host(project, LocalFileSystem.getInstance(), disposable)).load("META-INF/plugin.xml")
  }

  /**
   * Disposes this test's environment, which was created against the same disposable.
   */
  @AfterEach
  fun tearDown() = Disposer.dispose(disposable)

  /**
   * Picks the one tool named deploy, failing if there is none or there are several, and runs its
   * handler for an Android app of the given module; the last argument is left empty.
   */
  private fun deploy(module: String, launch: Launch = Launch.DEFAULT_ACTIVITY) = runBlocking {
    val tool = ToolsProvider.getTools(project).single { it.name == "deploy" } as DeployTool
    tool.createHandler(ToolContext(project), DeployToolArgs(Type.ANDROID_APP, module, launch, "")).handle()
  }

  @Test
  fun `a deploy creates the module's run configuration once, and its run reports why the build failed`() {
    assertEquals("Module nothing not found.", deploy("nothing").error)
    val module = ModuleManager.getInstance(project).modules.single().name
    // The upper-cased name still finds the module, and the run then fails with exit code 1 because
    // the folder has no Gradle build.
    val failed = deploy(module.uppercase()).error!!
    assertTrue(failed.startsWith("The app's run failed with exit code 1:") && "No Gradle build in $dir" in failed, failed)
    deploy(module)
    // The first two deploys of the same module, the upper-cased one included, left a single
    // configuration, and that configuration is also the selected one.
    val settings = RunManager.getInstance(project).allSettings.single()
    assertEquals(settings, RunManager.getInstance(project).selectedConfiguration)
    deploy(module, Launch.NO_ACTIVITY)
    // A different launch mode adds a second configuration rather than reusing the first.
    assertEquals(2, RunManager.getInstance(project).allSettings.size)
  }

  @Test
  fun `a debug run that ends well says so, and a failed one gives the end of its output`() {
    class Ending(val code: Int) : ProcessHandler() {
      override fun destroyProcessImpl() {}
      /**
       * Writes 5010 characters to stderr, ending in "last words", then terminates with the given
       * code.
       */
      fun end() { notifyTextAvailable("x".repeat(5000) + "last words", com.intellij.execution.process.ProcessOutputTypes.STDERR); notifyProcessTerminated(code) }
    }
    // handleDebug attaches to the handler before end() runs, so it sees both the output and the
    // termination; the coroutine resumes with its result.
    fun debug(code: Int) = runBlocking { suspendCancellableCoroutine { cont -> Ending(code).run { handleDebug(cont, project, this); end() } } }
    assertEquals("The app's debug run in ${project.name} finished with exit code 0.", debug(0).status)
    // A failing run's error keeps the end of the output and stays under 4200 characters, well
    // short of the 5010 written.
    assertTrue(debug(3).error!!.let { it.endsWith("last words") && it.length < 4200 })
  }
}
