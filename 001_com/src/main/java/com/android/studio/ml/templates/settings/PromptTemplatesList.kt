package com.android.studio.ml.templates.settings

import com.android.studio.ml.templates.PromptTemplate
import java.awt.Component
import javax.swing.DefaultListCellRenderer
import javax.swing.DefaultListModel
import javax.swing.JList
import javax.swing.ListSelectionModel

/** The templates of one scheme by name; [onSelectionChanged] runs on each change of the selection. */
class PromptTemplatesList(onSelectionChanged: Runnable) {
  private val model = DefaultListModel<PromptTemplate>()
  private val list = JList(model).apply {
    selectionMode = ListSelectionModel.SINGLE_SELECTION
    cellRenderer = object : DefaultListCellRenderer() {
      override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, selected: Boolean, focused: Boolean): Component =
        super.getListCellRendererComponent(list, (value as PromptTemplate).name, index, selected, focused)
    }
    addListSelectionListener { if (!it.valueIsAdjusting) onSelectionChanged.run() }
  }

  val component: JList<PromptTemplate> get() = list
  val selectedTemplate: PromptTemplate? get() = list.selectedValue
  var selectedIndex: Int
    get() = list.selectedIndex
    set(value) { list.selectedIndex = value }

  /** Shows [templates]; the selected template stays selected where it is among them. */
  fun init(templates: List<PromptTemplate>) {
    val selected = list.selectedValue
    model.clear()
    model.addAll(templates)
    selected?.let { selectTemplate(it) }
  }

  fun selectTemplate(template: PromptTemplate) {
    list.selectedIndex = (0 until model.size).firstOrNull { model[it] === template } ?: -1
  }

  /** Shows the templates' changed names. */
  fun onStateChange() = list.repaint()
}
