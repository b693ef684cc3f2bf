/*
 * Supplies a minimal Editor for tests and a helper that builds a core-environment project, makes
 * sure the CodeFolder service exists on the mock application, and hands the project and a
 * TestEditor over a fresh document to the test body. The environment is tied to one disposable,
 * which withEditor disposes in finally whether the body returns or throws.
 */
package com.android.studio.ml.suggestion

import com.android.studio.ml.suggestion.controls.CodeFolder
import com.intellij.mock.MockApplication
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.SelectionModel
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.testFramework.LightVirtualFile
import java.awt.Point
import javax.swing.JPanel
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment
import org.jetbrains.kotlin.config.CompilerConfiguration

/** An editor over [document] whose lines are 10 pixels high and whose first 3 lines are in view. */
class TestEditor(override val document: Document, override val project: Project) : UserDataHolderBase(), Editor {
  override val virtualFile = LightVirtualFile("Test.kt", document.text)
  /**
   * Caret and selection throw on access, so code under test that reaches for them fails at once
   * instead of reading a default.
   */
  override val caretModel: CaretModel get() = error("no caret")
  override val selectionModel: SelectionModel get() = error("no selection")
  override val component = JPanel()
  override val contentComponent = JPanel().apply { setSize(100, 25) }
  override val isDisposed = false
  override val lineHeight = 10
  override fun offsetToXY(offset: Int) = Point(0, document.getLineNumber(offset) * lineHeight)
}

/** Runs [test] with a project of the core environment and an editor over [text]. */
fun withEditor(text: String, test: (Project, Editor) -> Unit) {
  val disposable = Disposer.newDisposable()
  try {
    val project = KotlinCoreEnvironment.createForProduction(disposable, CompilerConfiguration(), EnvironmentConfigFiles.JVM_CONFIG_FILES).project
    val app = ApplicationManager.getApplication() as MockApplication
    // The check keeps the service from being registered a second time when the mock application
    // outlives a single withEditor call.
    if (app.getService(CodeFolder.CodeFolderService::class.java) == null) app.registerService(CodeFolder.CodeFolderService::class.java, CodeFolder.CodeFolderService())
    test(project, TestEditor(DocumentImpl(text), project))
  } finally {
    Disposer.dispose(disposable)
  }
}
