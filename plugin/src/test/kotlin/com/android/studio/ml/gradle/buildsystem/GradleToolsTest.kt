/*
 * Checks the Gradle query tools, the gradle_build tool and GradleBuildService against a temporary
 * project directory, first with no settings file and then with a settings file that includes :app.
 * It also checks how task names are derived from source sets. Each tool runs through `call`, which
 * makes a handler on a ToolContext for the project and blocks until it answers. JUnit Jupiter
 * makes a new instance for each test method, so each test gets its own temporary root. The Kotlin
 * core environment is shared and is created once in the companion.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.studio.ml.buildsystem.BuildEvent
import com.android.studio.ml.buildsystem.SyncResult
import com.android.studio.ml.gradle.ExperimentalGradleCompilerUtils
import com.google.aiplugin.agents.NoArgs
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.mock.MockProject
import com.intellij.openapi.module.Module
import com.intellij.openapi.util.Disposer
import java.lang.reflect.Proxy
import java.nio.file.Files
import kotlin.io.path.writeText
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GradleToolsTest {
  /**
   * The directory is resolved to its real path, so messages that embed the path, such as "No
   * Gradle build in $root", compare equal to strings built from root.
   */
  private val root = Files.createTempDirectory("proj").toRealPath()
  /**
   * The project uses the companion's disposable and reports the test's temporary directory as its
   * base path, which is where the tools look for a Gradle build.
   */
  private val project = object : MockProject(null, disposable) { override fun getBasePath() = root.toString() }

  /**
   * Wraps a tool so each check is one call: a handler is built for these args on a fresh
   * ToolContext, and runBlocking holds the test thread until the Response is ready.
   */
  private fun <A : Any> call(tool: Tool<A>, args: A): Response = runBlocking { tool.createHandler(ToolContext(project), args).handle() }

  @Test
  fun `in a plain project the Gradle queries find no sub-project, and a sync has nothing to do while a build finds no Gradle build`() {
    val none = "No Gradle sub-projects found in the project."
    // With no settings file, the top-level query reports that there are no sub-projects, and both
    // coordinate queries report that :app is not found.
    assertEquals(listOf(none, "Gradle sub-project :app not found.", "Gradle sub-project :app not found."), listOf(call(GetTopLevelSubProjects(), NoArgs).error,
      call(GetTestArtifacts(), ProjectCoordinate(":app")).error, call(GetBuildFileLocation(), ProjectCoordinate(":app")).error))
    // The generic build tool gives status "Error" and the same no-sub-projects text as its error.
    assertEquals(Response("Error", none), call(GradleBuildGenericTool(), NoArgs))
    val service = GradleBuildService()
    // toList drains the whole event flow, so first() is the first output line and last() is the
    // terminal event.
    val events = runBlocking { service.initiateBuildAndStreamEvents(project).toList() }
    assertEquals(BuildEvent.Output("No Gradle build in $root\n", false), events.first())
    assertTrue(events.last() is BuildEvent.Failed)
    // With no Gradle build present, a sync counts as SUCCEEDED. The second test expects FAILED
    // once a settings file exists.
    assertEquals(SyncResult.SUCCEEDED, runBlocking { service.requestSync(project) })
    assertEquals("No Gradle build in $root\n", ExperimentalGradleCompilerUtils.buildProject(project))
  }

  @Test
  fun `a Gradle build counts as synced, so the queries and gradle_build find its projects' main source sets, and a new sync fails`() {
    // Including :app and creating app/src/main is enough for the tools to see a project with a
    // main source set.
    root.resolve("settings.gradle.kts").writeText("include(\":app\")\n")
    Files.createDirectories(root.resolve("app/src/main"))
    // The main source set maps to the assemble task, qualified by the sub-project path as
    // ":app:assemble".
    assertEquals(":app:assemble", call(GetAssembleTaskForArtifact(), ArtifactCoordinate(":app", "main")).status)
    val build = call(GradleBuildGenericTool(), NoArgs)
    // The status names the task that was not run, and the error is fixed. The whole Response is
    // the assertion message, so a failure shows both fields.
    assertTrue(build.status!!.startsWith("Gradle does not run in this host; not run: :app:assemble") && build.error == "Gradle build failed", "$build")
    assertEquals(SyncResult.FAILED, runBlocking { GradleBuildService().requestSync(project) })
  }

  @Test
  fun `tasks are named by source set and qualified by the sub-project, the root project's by a lone colon`() {
    // Every method of this Module answers null, so the task names asserted below come from the
    // source-set name string alone.
    val module = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Module::class.java)) { _, _, _ -> null } as Module
    val tasks = listOf("main", "test", "androidTest", "testFixtures").map { SourceSetModule(module, it).findTasksData() }
    // main maps to assemble, and every other source set maps to "<name>Classes".
    assertEquals(listOf("assemble", "testClasses", "androidTestClasses", "testFixturesClasses"), tasks.map { it.assembleTask })
    // Only test and androidTest get a test task. main and testFixtures give null.
    assertEquals(listOf(null, "test", "androidTest", null), tasks.map { it.testTask })
    // For the root project ":" the result is ":assemble" and not "::assemble". A sub-project path
    // is joined with a single colon.
    assertEquals(listOf(":assemble", ":app:assemble"), listOf(fullTaskPath(":", "assemble"), fullTaskPath(":app", "assemble")))
  }

  companion object {
    private val disposable = Disposer.newDisposable()

    init {
      // The environment is created when the class loads and before any test instance exists, so
      // the MockProject fields can use the application it sets up.
      KotlinCoreEnvironment.createForProduction(disposable, CompilerConfiguration(), EnvironmentConfigFiles.JVM_CONFIG_FILES)
    }

    /**
     * Releases the environment and the project's disposable once all tests in the class have run.
     */
    @JvmStatic @AfterAll fun dispose() = Disposer.dispose(disposable)
  }
}
