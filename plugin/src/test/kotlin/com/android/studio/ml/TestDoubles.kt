package com.android.studio.ml

import com.android.sml.host.hostApplication
import com.android.tools.idea.studiobot.Model
import com.intellij.core.CoreApplicationEnvironment
import com.intellij.mock.MockApplication
import com.intellij.mock.MockProject
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.impl.DocumentWriteAccessGuard
import com.intellij.openapi.extensions.ExtensionsArea
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.SavingFileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.nio.file.Path
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment
import org.jetbrains.kotlin.config.CompilerConfiguration

/** An instance of [T] whose methods do nothing, and answer [answer] where they answer a boolean. */
inline fun <reified T> doNothingProxy(answer: Boolean = false): T =
  Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> if (m.returnType == java.lang.Boolean.TYPE) answer else null } as T

/** Registers point [name] of [type] in this area unless it has it, then [extensions] on it until [disposable] goes. */
fun <T : Any> ExtensionsArea.point(disposable: Disposable, name: String, type: Class<T>, vararg extensions: T) {
  if (!hasExtensionPoint(name)) CoreApplicationEnvironment.registerExtensionPoint(this, name, type)
  extensions.forEach { getExtensionPoint<T>(name).registerExtension(it, disposable) }
}

/**
 * A project over folder [root] in the host's application, whose written documents are saved to disk, with a Maven repository
 * holding the version folders [repositoryFolders]; it lives until [disposable] goes.
 */
fun hostProject(disposable: Disposable, root: Path, repositoryFolders: List<String>): MockProject {
  System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
  val repository = Files.createTempDirectory("m2")
  repositoryFolders.forEach { Files.createDirectories(repository.resolve(it)) }
  System.setProperty("sml.mavenRepository", repository.toString())
  val project = KotlinCoreEnvironment.createForProduction(disposable, CompilerConfiguration(),
    EnvironmentConfigFiles.JVM_CONFIG_FILES).project as MockProject
  project.setBaseDir(LocalFileSystem.getInstance().findFileByPath(root.toString()))
  val app = ApplicationManager.getApplication() as MockApplication
  hostApplication(disposable)
  app.picoContainer.unregisterComponent(FileDocumentManager::class.java.name)
  app.registerService(FileDocumentManager::class.java, SavingFileDocumentManager())
  app.extensionArea.point(disposable, DocumentWriteAccessGuard.EP_NAME.name, DocumentWriteAccessGuard::class.java)
  return project
}

/** A file editor manager with no open editors, telling [onClose] of each file it is asked to close; [open] gives the files it has open. */
fun noFileEditors(onClose: (VirtualFile) -> Unit = {}, open: () -> Array<VirtualFile> = { emptyArray() }): FileEditorManager = object : FileEditorManager() {
  override val selectedTextEditor = null
  override val selectedEditor = null
  override val openFiles get() = open()
  override val selectedFiles = emptyArray<VirtualFile>()
  override fun getAllEditors(file: VirtualFile) = emptyArray<FileEditor>()
  override fun openFile(file: VirtualFile, focusEditor: Boolean) = emptyArray<FileEditor>()
  override fun closeFile(file: VirtualFile) = onClose(file)
}

/** A provider that is ready, enabled and not geolocked, answering chat with [model]; it has no completion model. */
open class ReadyProvider(override val model: Model, private val reporter: MetricsReporter = doNothingProxy()) : ModelProvider {
  override val id = "com.example.TestModel"
  override val completionModel: CompletionModel get() = error("no completion")
  override val state = ModelProvider.State.Ready
  override fun isEnabled() = true
  override fun isGeoLocked() = false
  override fun metricsReporter() = reporter
}
