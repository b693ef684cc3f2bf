/*
 * Builds one temporary Gradle project for both tests. It has a single app module, a version
 * catalog and a repository holding retrofit 2.9.0 and 2.11.0, and the plug-in's services are
 * registered on the mock application's extension points. The first test follows a copied code
 * chunk through the display provider's transferable, the paste processor's extraction, the
 * missing-dependency check and the dependency handler's write into the build file. The second test
 * inserts an XML block as a new file. The companion's project and root are shared and are disposed
 * once, after all tests.
 */
package com.android.studio.ml.bot.clipboard

import com.android.studio.ml.AndroidDependencyHandler
import com.android.studio.ml.AndroidPluginServices
import com.android.studio.ml.GradleAndroidDependencyHandler
import com.android.studio.ml.PlainProjectServices
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.action.DefaultInsertionProcessor
import com.android.studio.ml.bot.action.XmlInsertionProcessor
import com.android.studio.ml.bot.parse.CodeBlock
import com.android.studio.ml.bot.parse.DependencyInfo
import com.android.studio.ml.bot.parse.getMissingDependencies
import com.android.studio.ml.bot.toCodeBlock
import com.android.studio.ml.bot.ui.timeline.DisplayFileProvider
import com.android.studio.ml.hostProject
import com.android.studio.ml.point
import com.android.tools.idea.studiobot.MimeType
import com.intellij.mock.MockProject
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.util.Disposer
import java.lang.reflect.Proxy
import java.nio.file.Files
import javax.swing.SwingUtilities
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DependencyPasteTest {
  private val metadata = SmlMetadata.NONE

  @Test
  fun `a copied code block's dependencies that no module declares are added to the chosen module's build file at the repository's newest version`() {
    val chunk = SmlConversation.CodeChunk("code", metadata, MimeType.KOTLIN,
      dependencies = listOf(DependencyInfo("com.squareup.retrofit2:retrofit:2.9.0"), DependencyInfo("androidx.core:core-ktx:1.0.0")))
    // A proxy Editor whose getDocument returns a fresh document holding the chunk's text, while
    // every other method returns null.
    val editor = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Editor::class.java)) { _, m, _ -> if (m.name == "getDocument") DocumentImpl(chunk.text) else null } as Editor
    val copied = DisplayFileProvider.getInstance(MimeType.KOTLIN).getTransferable(editor, chunk.toCodeBlock(), project)
    val pasted = DependencyCopyPasteProcessor().extractTransferableData(copied).single()
    val missing = getMissingDependencies(project, pasted.dependencies)
    // core-ktx already resolves through the catalog alias libs.androidx.core.ktx, so it counts as
    // declared even though the chunk asks for 1.0.0 and the catalog has 1.13.1; only retrofit is
    // missing.
    assertEquals(listOf("com.squareup.retrofit2:retrofit:2.9.0"), missing.map { it.coordinate })
    val app = ModuleManager.getInstance(project).modules.single { it.name.endsWith(".app") }
    // invokeAndWait runs the write on the Swing event thread and blocks this test until it
    // finishes.
    SwingUtilities.invokeAndWait { AndroidPluginServices.current()!!.addDependencies(app, missing) }
    // The existing alias line is kept, and retrofit is appended at 2.11.0, the newer of the two
    // repository versions, not the 2.9.0 the chunk named.
    assertEquals("dependencies {\n    implementation(libs.androidx.core.ktx)\n    implementation(\"com.squareup.retrofit2:retrofit:2.11.0\")\n}\n", root.resolve("app/build.gradle.kts").readText())
    // Once written, the new line counts as a declaration, so checking the same coordinates again
    // finds nothing missing.
    assertEquals(emptyList<DependencyInfo>(), getMissingDependencies(project, missing))
  }

  @Test
  fun `an XML block inserted as a new file lands in the resource folder of its kind`() {
    val block = CodeBlock(metadata, "<LinearLayout/>", "<LinearLayout/>", MimeType.XML, emptyList(), emptyList(), emptyList(), emptyMap(), emptyList())
    val file = DefaultInsertionProcessor.getInstance(MimeType.XML).insertCodeBlockIntoNewFile(block, false, project, ChunkAction.InsertResources(
      SmlConversation.CodeChunk("<LinearLayout/>", metadata, MimeType.XML))) {}
    // A block whose root is LinearLayout is placed under res/layout with the name
    // layout_snippet.xml.
    assertEquals(root.resolve("app/src/main/res/layout/layout_snippet.xml").toString(), file!!.virtualFile.path)
  }

  companion object {
    private val disposable = Disposer.newDisposable()
    /**
     * toRealPath resolves symbolic links in the temporary path, so the string compares equal to
     * the virtual file's path.
     */
    private val root = Files.createTempDirectory("proj").toRealPath()
    private val project: MockProject

    init {
      // Only :app is included, and its build file declares core-ktx through the catalog alias set
      // up below.
      root.resolve("settings.gradle.kts").writeText("include(\":app\")\n")
      root.resolve("app/src/main").createDirectories()
      root.resolve("app/build.gradle.kts").writeText("dependencies {\n    implementation(libs.androidx.core.ktx)\n}\n")
      root.resolve("gradle").createDirectories()
      root.resolve("gradle/libs.versions.toml").writeText("[versions]\ncore = \"1.13.1\"\n[libraries]\nandroidx-core-ktx = { group = \"androidx.core\", name = \"core-ktx\", version.ref = \"core\" }\n")
      // Each repository entry is a Maven-style group/artifact/version path, one for each retrofit
      // version.
      project = hostProject(disposable, root, listOf("2.9.0", "2.11.0").map { "com/squareup/retrofit2/retrofit/$it" })
      val area = ApplicationManager.getApplication().extensionArea
      area.point(disposable, "com.android.sml.androidPluginServices", AndroidPluginServices::class.java, PlainProjectServices())
      // The handler is cast to the star-projected type the extension point is declared with, which
      // is an unchecked cast.
      @Suppress("UNCHECKED_CAST")
      area.point(disposable, "com.android.sml.androidDependencyHandler", AndroidDependencyHandler::class.java, GradleAndroidDependencyHandler() as AndroidDependencyHandler<*>)
      // Registers this point with no instance of its own.
      area.point(disposable, DisplayFileProvider.EP_NAME.name, DisplayFileProvider::class.java)
      area.point(disposable, "com.android.sml.insertionProcessor", DefaultInsertionProcessor::class.java, XmlInsertionProcessor())
    }

    /**
     * Disposing the shared disposable removes every extension registered above and releases the
     * project.
     */
    @JvmStatic @AfterAll fun dispose() = Disposer.dispose(disposable)
  }
}
