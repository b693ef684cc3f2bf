/*
 * Shows the current provider's models as a two-column table, with an editable Enabled checkbox and
 * the model name, plus a Fetch button and a status label; both rows are visible only while
 * isVisible holds. updateUi points the table at the provider's own model list, so ticking a
 * checkbox changes that provider's ModelDetails directly. fetchLatestModels asks the provider's
 * server on the EDT, refills the provider's list in place, and redraws only if that provider is
 * still the current one. setupUi builds the rows once, and updateUi is called whenever the current
 * provider changes.
 */
package com.android.studio.ml.templates.modelproviders.providerinfo

import com.android.studio.ml.templates.modelproviders.data.ModelDetails
import com.android.studio.ml.templates.modelproviders.data.ProviderDetails
import com.android.studio.ml.util.applicationScope
import com.intellij.openapi.application.EDT
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.Panel
import java.awt.Dimension
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JTable
import javax.swing.table.AbstractTableModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The models of the current provider, each enabled or not, shown while [isVisible]; the models are
 * fetched again from the provider's server on request once [canFetch] (its address is set).
 */
class ModelInformationTablePanel(
  private val isVisible: ObservableProperty<Boolean>,
  private val canFetch: ObservableProperty<Boolean>,
  private val fetchModels: suspend (ProviderDetails) -> Result<List<ModelDetails>>,
) {
  /**
   * This is the same list object as the provider's modelList, not a copy, so table edits go
   * straight into the provider.
   */
  private var models = listOf<ModelDetails>()
  private val status = JLabel()
  private val tableModel = object : AbstractTableModel() {
    override fun getRowCount() = models.size
    override fun getColumnCount() = 2
    override fun getColumnName(column: Int) = if (column == 0) "Enabled" else "Model"
    // Giving column 0 the Boolean class makes JTable draw and edit it as a checkbox.
    override fun getColumnClass(column: Int) = if (column == 0) java.lang.Boolean::class.java else String::class.java
    override fun isCellEditable(row: Int, column: Int) = column == 0
    override fun getValueAt(row: Int, column: Int): Any = if (column == 0) models[row].enabled else models[row].name
    // The cast holds because only column 0 is editable, and its class is Boolean.
    override fun setValueAt(value: Any?, row: Int, column: Int) { models[row].enabled = value as Boolean }
  }

  fun setupUi(builder: Panel, getCurrentProvider: () -> ProviderDetails?) {
    builder.row {
      // The current provider is looked up when the button is clicked, not when the row is built.
      cell(JButton("Fetch models").apply { addActionListener { fetchLatestModels(getCurrentProvider) } }).enabledIf(canFetch)
      cell(status)
    }.visibleIf(isVisible)
    builder.row {
      cell(JBScrollPane(JTable(tableModel)).apply { preferredSize = Dimension(400, 120) }).align(Align.FILL)
    }.visibleIf(isVisible)
  }

  fun updateUi(providerDetails: ProviderDetails) {
    models = providerDetails.modelList
    // This makes JTable read the row count and the cells again.
    tableModel.fireTableDataChanged()
  }

  /** Replaces the current provider's models with those its server lists, or shows why it could not. */
  fun fetchLatestModels(getCurrentProvider: () -> ProviderDetails?) {
    // With no current provider, nothing is fetched and the status is left as it is.
    val provider = getCurrentProvider() ?: return
    status.text = "Fetching…"
    // Runs on the EDT so that the label and table change on the Swing thread.
    applicationScope.launch(Dispatchers.EDT) {
      fetchModels(provider).onSuccess {
        // The list is cleared and refilled rather than replaced, so anything holding
        // provider.modelList sees the new models.
        provider.modelList.clear()
        provider.modelList += it
        // If the user switched providers during the fetch, the fetched provider's list still
        // changes, but the table keeps showing the new current one.
        if (getCurrentProvider() === provider) updateUi(provider)
        status.text = ""
      }.onFailure { status.text = it.message ?: it.toString() }
    }
  }
}
