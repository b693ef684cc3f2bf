package com.android.studio.ml

import com.android.tools.idea.studiobot.Model
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.VirtualFile
import java.lang.reflect.Proxy

/** An instance of [T] whose methods do nothing, and answer [answer] where they answer a boolean. */
inline fun <reified T> doNothingProxy(answer: Boolean = false): T =
  Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> if (m.returnType == java.lang.Boolean.TYPE) answer else null } as T

/** A file editor manager with no open editors. */
fun noFileEditors(): FileEditorManager = object : FileEditorManager() {
  override val selectedTextEditor = null
  override val selectedEditor = null
  override val openFiles = emptyArray<VirtualFile>()
  override val selectedFiles = emptyArray<VirtualFile>()
  override fun getAllEditors(file: VirtualFile) = emptyArray<FileEditor>()
  override fun openFile(file: VirtualFile, focusEditor: Boolean) = emptyArray<FileEditor>()
  override fun closeFile(file: VirtualFile) {}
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
