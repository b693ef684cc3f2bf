package com.google.tools.aiplugin.editor.predictionservices.debug

import com.android.studio.ml.suggestion.session.SuggestionControlSessionManager
import com.google.tools.aiplugin.editor.prediction.Diff
import com.google.tools.aiplugin.editor.prediction.Differ
import com.google.tools.aiplugin.editor.prediction.Prediction
import com.google.tools.aiplugin.editor.prediction.PredictionEvent
import com.google.tools.aiplugin.editor.predictionservices.PredictionService
import com.google.tools.aiplugin.editor.predictionservices.controls.ControlCreator.AggregationPolicy
import com.google.tools.aiplugin.editor.predictionservices.controls.ControlWithChunks
import com.google.tools.aiplugin.editor.predictionservices.session.NextEditPredictionControlSession
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBTextField
import java.awt.Component
import java.nio.file.Path
import javax.swing.DefaultComboBoxModel
import javax.swing.DefaultListCellRenderer
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.ListModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Opens the next-edit prediction debug dialog of the project. */
class NextEditPredictionDebugAction : AnAction("Next Edit Prediction Debug") {
  override fun actionPerformed(e: AnActionEvent) {
    NextEditPredictionDebugDialog(e.project ?: return).show()
  }
}

/** A diff saved from a prediction, with the [reason] given for it. */
data class DiffHistoryEntry(val reason: String, val diffText: String)

/** The diffs saved in the debug dialog while the project is open, oldest first. */
@Service(Service.Level.PROJECT)
class InjectedDiffHistoryManager {
  private val history = mutableListOf<DiffHistoryEntry>()

  fun add(entry: DiffHistoryEntry) {
    history += entry
  }

  fun getHistory(): List<DiffHistoryEntry> = history.toList()

  companion object {
    fun getInstance(project: Project): InjectedDiffHistoryManager = project.service()
  }
}

/** Shows a saved diff by its reason and its first line. */
class DiffHistoryRenderer : DefaultListCellRenderer() {
  override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, selected: Boolean, focused: Boolean): Component {
    val text = (value as? DiffHistoryEntry)?.let { "${it.reason}: ${it.diffText.lineSequence().firstOrNull().orEmpty()}" } ?: "Saved diffs"
    return super.getListCellRendererComponent(list, text, index, selected, focused)
  }
}

/** Shows an aggregation policy in words, e.g. "First control separate". */
class AggregationPolicyRenderer : DefaultListCellRenderer() {
  override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, selected: Boolean, focused: Boolean): Component {
    val text = (value as? AggregationPolicy)?.name?.lowercase()?.replace('_', ' ')?.replaceFirstChar { it.uppercase() }
    return super.getListCellRendererComponent(list, text, index, selected, focused)
  }
}

/** Shows [controls] in their editor as one session, the one the dialog's playground shows. */
suspend fun InjectControlsCoroutine(project: Project, dialog: NextEditPredictionDebugDialog, controls: List<ControlWithChunks>) =
  withContext(Dispatchers.EDT) {
    val editor = controls.first().control.editor
    SuggestionControlSessionManager.getInstance(dialog.project, editor).startSession(NextEditPredictionControlSession(project, editor, controls))
  }

/** Offers [diff] of the file at [path] as if the model had predicted it. */
suspend fun InjectPredictionCoroutine(service: PredictionService, path: String, document: Document, diff: Diff) =
  service.offer(document, Prediction(Path.of(path), diff, "Injected", Differ.diffToEditScript(diff)))

/** Adds each prediction event of [service] to [events] and selects it, so the newest is shown. */
suspend fun EventsCollector(service: PredictionService, events: DefaultComboBoxModel<PredictionEvent>): Nothing =
  service.events.collect { event ->
    withContext(Dispatchers.EDT) {
      events.addElement(event)
      events.selectedItem = event
    }
  }

/** Adds a text field to [panel] between [label] and [unit]. */
fun addField(panel: JPanel, label: String, unit: String): JBTextField {
  val field = JBTextField()
  panel.add(JPanel().apply {
    add(JBLabel(label))
    add(field.apply { columns = 6 })
    if (unit.isNotEmpty()) add(JBLabel(unit))
  })
  return field
}

/** This text less one line break at its end. */
fun String.trimNewLine(): String = removeSuffix("\n")

/** The elements of this model in order. */
fun <T> ListModel<T>.asSequence(): Sequence<T> = (0 until size).asSequence().map { getElementAt(it) }
