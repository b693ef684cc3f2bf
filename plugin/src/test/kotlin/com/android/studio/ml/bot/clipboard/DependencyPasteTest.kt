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
import com.android.studio.ml.point
import com.android.sml.host.hostApplication
import com.android.tools.idea.studiobot.MimeType
import com.intellij.mock.MockProject
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.impl.DocumentWriteAccessGuard
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.SavingFileDocumentManager
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import javax.swing.SwingUtilities
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DependencyPasteTest {
  private val metadata = SmlMetadata.NONE

  @Test
  fun `pasted code's dependencies that no module declares are added to the chosen module's build file at the repository's newest version`() {
    val data = DependencyTransferableData(listOf(DependencyInfo("com.squareup.retrofit2:retrofit:2.9.0"), DependencyInfo("androidx.core:core-ktx:1.0.0")), metadata)
    val pasted = DependencyCopyPasteProcessor().extractTransferableData(RichTextTransferable("", "code", "code", listOf(data))).single()
    val missing = getMissingDependencies(project, pasted.dependencies)
    assertEquals(listOf("com.squareup.retrofit2:retrofit:2.9.0"), missing.map { it.coordinate })
    val app = ModuleManager.getInstance(project).modules.single { it.name.endsWith(".app") }
    SwingUtilities.invokeAndWait { AndroidPluginServices.current()!!.addDependencies(app, missing) }
    assertEquals("dependencies {\n    implementation(libs.androidx.core.ktx)\n    implementation(\"com.squareup.retrofit2:retrofit:2.11.0\")\n}\n", root.resolve("app/build.gradle.kts").readText())
    assertEquals(emptyList<DependencyInfo>(), getMissingDependencies(project, missing))
  }

  @Test
  fun `an XML block inserted as a new file lands in the resource folder of its kind`() {
    val block = CodeBlock(metadata, "<LinearLayout/>", "<LinearLayout/>", MimeType.XML, emptyList(), emptyList(), emptyList(), emptyMap(), emptyList())
    val file = DefaultInsertionProcessor.getInstance(MimeType.XML).insertCodeBlockIntoNewFile(block, false, project, ChunkAction.InsertResources(
      SmlConversation.CodeChunk("<LinearLayout/>", metadata, MimeType.XML))) {}
    assertEquals(root.resolve("app/src/main/res/layout/layout_snippet.xml").toString(), file!!.virtualFile.path)
  }

  companion object {
    private val disposable = Disposer.newDisposable()
    private val root = Files.createTempDirectory("proj").toRealPath()
    private val project: MockProject

    init {
      System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
      val repository = Files.createTempDirectory("m2")
      listOf("2.9.0", "2.11.0").forEach { repository.resolve("com/squareup/retrofit2/retrofit/$it").createDirectories() }
      System.setProperty("sml.mavenRepository", repository.toString())
      root.resolve("settings.gradle.kts").writeText("include(\":app\")\n")
      root.resolve("app/src/main").createDirectories()
      root.resolve("app/build.gradle.kts").writeText("dependencies {\n    implementation(libs.androidx.core.ktx)\n}\n")
      root.resolve("gradle").createDirectories()
      root.resolve("gradle/libs.versions.toml").writeText("[versions]\ncore = \"1.13.1\"\n[libraries]\nandroidx-core-ktx = { group = \"androidx.core\", name = \"core-ktx\", version.ref = \"core\" }\n")
      project = KotlinCoreEnvironment.createForProduction(disposable, CompilerConfiguration(), EnvironmentConfigFiles.JVM_CONFIG_FILES).project as MockProject
      project.setBaseDir(LocalFileSystem.getInstance().findFileByPath(root.toString()))
      val app = ApplicationManager.getApplication() as com.intellij.mock.MockApplication
      hostApplication(disposable)
      app.picoContainer.unregisterComponent(FileDocumentManager::class.java.name)
      app.registerService(FileDocumentManager::class.java, SavingFileDocumentManager())
      val area = app.extensionArea
      area.point(disposable, DocumentWriteAccessGuard.EP_NAME.name, DocumentWriteAccessGuard::class.java)
      area.point(disposable, "com.android.sml.androidPluginServices", AndroidPluginServices::class.java, PlainProjectServices())
      @Suppress("UNCHECKED_CAST")
      area.point(disposable, "com.android.sml.androidDependencyHandler", AndroidDependencyHandler::class.java, GradleAndroidDependencyHandler() as AndroidDependencyHandler<*>)
      area.point(disposable, "com.android.sml.insertionProcessor", DefaultInsertionProcessor::class.java, XmlInsertionProcessor())
    }

    @JvmStatic @AfterAll fun dispose() = Disposer.dispose(disposable)
  }
}
