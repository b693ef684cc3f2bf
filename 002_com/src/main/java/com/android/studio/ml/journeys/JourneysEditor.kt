package com.android.studio.ml.journeys

import androidx.compose.ui.awt.ComposePanel
import com.android.studio.ml.journeys.gradle.GradleJourneysRunToken
import com.android.studio.ml.journeys.gradle.JourneysRunConfigurationHelper
import com.android.studio.ml.journeys.view.JourneysEditorViewImpl
import com.android.studio.ml.journeys.view.JourneysEditorViewListener
import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.android.tools.idea.projectsystem.gradle.GradleProjectSystem
import com.android.tools.idea.testartifacts.instrumented.testsuite.api.AndroidTestResultListener
import com.intellij.execution.ExecutionManager
import com.intellij.openapi.editor.addDocumentListener
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing

/**
 * The preview half of a journey file's split editor: the journey's view, whose edits are written to
 * the file, and which reads the file again when it is edited elsewhere.
 */
class JourneysEditor(project: Project, override val file: VirtualFile) : FileEditor {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Swing)
  private val updater = XmlTagUpdater(project, file)

  // Running a journey needs a run token of the project's Android build system (a Gradle build
  // gives one); without one the model keeps the run button off and says why.
  private val token = GradleJourneysRunToken().takeIf { ProjectSystemUtil.getProjectSystem(project) is GradleProjectSystem }
  val model = JourneysEditorViewModel(project, file, token)
  private var runsHeard = false

  private var writing = false

  private fun write(update: suspend () -> Unit) {
    scope.launch {
      writing = true
      try { update() } finally { writing = false }
    }
  }

  val listener = object : JourneysEditorViewListener {
    override fun nameTextUpdated(text: String) = write { updater.updateJourneyName(text) }

    override fun descriptionTextUpdated(text: String) = write { updater.updateDescription(text) }

    override fun addNewActionWithText(text: String) {
      model.appendActionData(text)
      write { updater.addNewActionToFile(text) }
    }

    override fun actionValueUpdated(rowIndex: Int, text: String) = write { updater.updateActionTagValue(rowIndex, text) }

    override fun removeAction(rowIndex: Int) {
      model.removeActionData(rowIndex)
      write { updater.removeAction(rowIndex) }
    }

    override fun moveAction(currentIndex: Int, newIndex: Int) {
      model.moveActionData(currentIndex, newIndex)
      write { updater.moveAction(currentIndex, newIndex) }
    }

    // Reachable with a run token and the file's module; the model hears the journey's runs from the first one on.
    override fun runOnDevice() {
      val module = model.module.value ?: return
      if (!runsHeard && token != null) {
        project.messageBus.connect(this@JourneysEditor).subscribe(ExecutionManager.EXECUTION_TOPIC, JourneysExecutionListener(file, module, model, scope, token))
        runsHeard = true
      }
      JourneysRunConfigurationHelper.startJourneyGradleTask(model.name.value, file, project, module)
    }

    override fun resetTestResults() = model.resetTestResults()

    override fun onPromptSelected(index: Int?) = model.onPromptSelected(index)
  }

  override val name = "Journey"

  override val component by lazy { ComposePanel().apply { setContent { JourneysEditorViewImpl(model, listener).Content() } } }

  init {
    // The view's own edits are already in the model, so only edits made elsewhere are read back.
    FileDocumentManager.getInstance().getDocument(file)?.addDocumentListener(object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) {
        if (!writing) scope.launch { model.refreshData() }
      }
    }, this)
    scope.launch { model.refreshData() }
    ModuleUtilCore.findModuleForFile(file, project)?.let(model::onModuleLoaded)
    // The results of the journey's test runs mark its steps.
    project.messageBus.connect(this).subscribe(AndroidTestResultListener.TOPIC, JourneysAndroidTestSuiteAdapter(file, model))
  }

  /** Closing the editor ends its listeners, its subscriptions and its work. */
  override fun dispose() = scope.cancel()
}
