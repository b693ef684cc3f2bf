/*
 * Drives the dependency-upgrade tool through one accept cycle. The companion writes an app build
 * file with two literal coordinates plus a catalog reference, and a version catalog. It then
 * builds a host project whose repository holds newer versions of all three artifacts. The test
 * prepares a continuation, passes it to the tool through the context's user data, and starts
 * handle() concurrently. While handle() is pending, the test waits for the offered upgrades,
 * deselects one group and accepts. Finally it checks the returned summary and both rewritten
 * files.
 */
package com.android.studio.ml.gradle.updatedeps

import com.android.studio.ml.bot.agents.tools.dependency.DependencyUpdaterState
import com.android.studio.ml.hostProject
import com.google.aiplugin.agents.NoArgs
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.mock.MockProject
import com.intellij.openapi.util.Disposer
import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class UpdateDependenciesTest {
  @Test
  fun `the upgrade tool offers the repository's newer versions and writes the accepted ones into the build file and the catalog`() = runBlocking {
    val continuation = UpdateDependenciesProcessor(project).prepare()
    // The continuation reaches the tool only through the context's custom user data under
    // REFACTORING_CONTINUATION_KEY. Without it the handler has nothing prepared to offer.
    val context = ToolContext(project).apply { customContext.putUserData(UpdateDepsRefactoringTool.REFACTORING_CONTINUATION_KEY, continuation) }
    // The cast exposes the handler's state flow and its selection and accept callbacks, which the
    // generic handler type does not offer.
    val handler = UpdateDepsRefactoringTool().createHandler(context, NoArgs) as UpdateDepsRefactoringTool.UpdateDepsRefactoringToolHandler
    // handle() runs in async because it only finishes after onAcceptOrDecline. The test thread has
    // to stay free to read the state and answer.
    val response = async { handler.handle() }
    // first suspends until the handler emits OfferedUpgrades, so the selection calls below act on
    // the offered list.
    val offered = handler.state.first { it is DependencyUpdaterState.OfferedUpgrades } as DependencyUpdaterState.OfferedUpgrades
    // The appcompat version comes from the catalog's [versions] table and the other two come from
    // literal coordinates. The offered order is appcompat, core-ktx, other.
    assertEquals(listOf("androidx.appcompat:appcompat 1.6.0 1.7.0", "androidx.core:core-ktx 1.10.0 1.13.1", "com.example:other 1.0 2.0"),
                 offered.upgrades.map { "${it.artifact} ${it.fromVersion} ${it.toVersion}" })
    // Deselecting the last group, com.example:other, keeps it at 1.0 both in the summary and in
    // the build file.
    handler.onLibraryGroupSelected(offered.upgrades.last(), false)
    handler.onAcceptOrDecline(true)
    // The summary lists only the accepted groups, one "- artifact: from -> to" line each, joined
    // by newlines.
    assertEquals("- androidx.appcompat:appcompat: 1.6.0 -> 1.7.0\n- androidx.core:core-ktx: 1.10.0 -> 1.13.1", response.await().status)
    // The core-ktx literal is rewritten in place. The catalog reference line stays as written, and
    // the deselected coordinate keeps 1.0.
    assertEquals("dependencies {\n    implementation(\"androidx.core:core-ktx:1.13.1\")\n    implementation(libs.androidx.appcompat)\n" +
                 "    implementation(\"com.example:other:1.0\")\n}\n", root.resolve("app/build.gradle.kts").readText())
    // The appcompat upgrade lands in the catalog's version entry, and the library line stays
    // unchanged.
    assertEquals("[versions]\nappcompat = \"1.7.0\"\n[libraries]\n" + APPCOMPAT, root.resolve("gradle/libs.versions.toml").readText())
  }

  companion object {
    private const val APPCOMPAT = "androidx-appcompat = { group = \"androidx.appcompat\", name = \"appcompat\", version.ref = \"appcompat\" }\n"
    private val disposable = Disposer.newDisposable()
    private val root = Files.createTempDirectory("proj").toRealPath()
    private val project: MockProject

    init {
      root.resolve("settings.gradle.kts").writeText("include(\":app\")\n")
      root.resolve("app").createDirectories()
      root.resolve("app/build.gradle.kts").writeText("dependencies {\n    implementation(\"androidx.core:core-ktx:1.10.0\")\n    implementation(libs.androidx.appcompat)\n" +
                                                     "    implementation(\"com.example:other:1.0\")\n}\n")
      root.resolve("gradle").createDirectories()
      root.resolve("gradle/libs.versions.toml").writeText("[versions]\nappcompat = \"1.6.0\"\n[libraries]\n$APPCOMPAT")
      // Each repository entry is a group/artifact/version path with the group's dots turned into
      // slashes, one per available newer version.
      project = hostProject(disposable, root, listOf("androidx/core/core-ktx/1.13.1", "androidx/appcompat/appcompat/1.7.0", "com/example/other/2.0"))
    }

    @JvmStatic @AfterAll fun dispose() = Disposer.dispose(disposable)
  }
}
