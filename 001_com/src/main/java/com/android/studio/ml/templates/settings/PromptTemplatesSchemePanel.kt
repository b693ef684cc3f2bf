/*
 * A combo box for picking a template scheme, which reports to a callback only when a scheme
 * becomes selected. Callers fill it with resetSchemes and choose a scheme with selectScheme.
 */
package com.android.studio.ml.templates.settings

import com.android.studio.ml.templates.PromptTemplateScheme
import java.awt.BorderLayout
import java.awt.event.ItemEvent
import java.util.function.Consumer
import javax.swing.DefaultComboBoxModel
import javax.swing.JComboBox
import javax.swing.JPanel

/** The choice of the scheme whose templates are shown; [onSchemeChanged] hears each new choice. */
class PromptTemplatesSchemePanel(onSchemeChanged: Consumer<PromptTemplateScheme>) : JPanel(BorderLayout()) {
  private val model = DefaultComboBoxModel<PromptTemplateScheme>()
  private val combo = JComboBox(model).apply {
    // Deselection events are ignored, so each change of scheme reaches the callback once, carrying
    // the new scheme.
    addItemListener { if (it.stateChange == ItemEvent.SELECTED) onSchemeChanged.accept(it.item as PromptTemplateScheme) }
  }

  init { add(combo, BorderLayout.WEST) }

  /**
   * The old items are removed before the new ones are added, so the list holds only the given
   * schemes.
   */
  fun resetSchemes(schemes: List<PromptTemplateScheme>) {
    model.removeAllElements()
    model.addAll(schemes)
  }

  fun selectScheme(scheme: PromptTemplateScheme) { combo.selectedItem = scheme }
}
