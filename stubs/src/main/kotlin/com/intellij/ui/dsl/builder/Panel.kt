// Stand-in for the host's settings-form builder (`panel { row { … } }`): rows of real Swing components in GridBag layouts, bound values applied, reset and compared through the DialogPanel; visibility, enabling and text following observable properties.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.observable.properties.ObservableMutableProperty
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.BrowserHyperlinkListener
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBRadioButton
import com.intellij.ui.scale.JBUIScale.scale
import com.intellij.util.ui.JBFont
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import javax.swing.AbstractButton
import javax.swing.BorderFactory
import javax.swing.ButtonGroup
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.JTextComponent

enum class BottomGap(internal val size: Int) { NONE(0), SMALL(8), MEDIUM(20) }

interface Align {
  companion object {
    /**
     * This stub fills only horizontally, unlike the Kotlin UI DSL, whose Align.FILL fills both
     * horizontally and vertically.
     */
    val FILL: Align get() = AlignX.FILL
  }
}

enum class AlignX : Align { LEFT, CENTER, RIGHT, FILL }

class IntelliJSpacingConfiguration {
  /** The left offset of an indented block, unscaled. */
  val horizontalIndent = 20
}

interface Panel {
  fun row(label: String? = null, init: Row.() -> Unit): Row
  fun indent(init: Panel.() -> Unit)
  fun buttonsGroup(title: String? = null, indent: Boolean = title != null, init: Panel.() -> Unit): ButtonsGroup
}

/** A form laid out by [init]; its bound values start reset. */
fun panel(init: Panel.() -> Unit): DialogPanel {
  val root = DialogPanel(GridBagLayout())
  PanelImpl(root, root, null).apply(init).add(JPanel().apply { isOpaque = false }, weighty = 1.0)
  return root
}

internal class PanelImpl(val root: DialogPanel, val container: JPanel, val group: ButtonGroup?) : Panel {
  private var y = 0

  fun add(c: JComponent, left: Int = 0, weighty: Double = 0.0) =
    container.add(c, GridBagConstraints(0, y++, 1, 1, 1.0, weighty, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, Insets(0, left, 0, 0), 0, 0))

  fun sub(indent: Boolean, group: ButtonGroup?): PanelImpl {
    val p = JPanel(GridBagLayout()).apply { isOpaque = false }
    add(p, if (indent) scale(IntelliJSpacingConfiguration().horizontalIndent) else 0)
    return PanelImpl(root, p, group)
  }

  override fun row(label: String?, init: Row.() -> Unit) = Row(this).apply { label?.let { label(it) } }.apply(init)
  override fun indent(init: Panel.() -> Unit) { sub(true, group).init() }
  override fun buttonsGroup(title: String?, indent: Boolean, init: Panel.() -> Unit): ButtonsGroup {
    val p = sub(false, ButtonGroup())
    title?.let { p.row { label(it) } }
    val body = if (indent) p.sub(true, p.group) else p
    body.init()
    return ButtonsGroup(p.container)
  }
}

class ButtonsGroup internal constructor(private val component: JComponent) {
  fun visible(isVisible: Boolean) = apply { component.isVisible = isVisible }
  fun enabled(isEnabled: Boolean) = apply { UIUtil.setEnabledDeep(component, isEnabled) }
  fun visibleIf(p: ObservableProperty<Boolean>) = follow(p) { visible(it) }
  fun enabledIf(p: ObservableProperty<Boolean>) = follow(p) { enabled(it) }
}

/** Applies [p]'s value now and after each change. */
private fun <T> T.follow(p: ObservableProperty<Boolean>, f: T.(Boolean) -> Unit) = apply { f(p.get()); p.afterChange { f(it) } }

/** A line of cells, left to right. */
class Row internal constructor(private val panel: PanelImpl) {
  internal val root get() = panel.root
  private val component = JPanel(GridBagLayout()).apply { isOpaque = false }
  private var x = 0

  init { panel.add(component) }

  fun <T : JComponent> cell(component: T): Cell<T> {
    val cell = Cell(component, this)
    cell.constraints.gridx = x++
    this.component.add(cell.wrapper, cell.constraints)
    return cell
  }

  internal fun update(cell: Cell<*>) = (component.layout as GridBagLayout).setConstraints(cell.wrapper, cell.constraints)

  fun label(text: String) = cell(JLabel(text))
  fun icon(icon: Icon) = cell(JLabel(icon))
  fun text(text: String) = cell(JEditorPane("text/html", text).apply {
    isEditable = false
    isOpaque = false
    font = JBFont.label()
    putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true)
    addHyperlinkListener(BrowserHyperlinkListener.INSTANCE)
  })
  fun comment(text: String) = cell(commentLabel(text))
  fun checkBox(text: String) = cell(JBCheckBox(text).apply { isOpaque = false })
  fun radioButton(text: String) = cell(JBRadioButton(text).apply { isOpaque = false; panel.group?.add(this) })

  fun bottomGap(gap: BottomGap) = apply { component.border = BorderFactory.createEmptyBorder(0, 0, scale(gap.size), 0) }
  fun visible(isVisible: Boolean) = apply { component.isVisible = isVisible }
  fun enabled(isEnabled: Boolean) = apply { UIUtil.setEnabledDeep(component, isEnabled) }
  fun visibleIf(p: ObservableProperty<Boolean>) = follow(p) { visible(it) }
  fun enabledIf(p: ObservableProperty<Boolean>) = follow(p) { enabled(it) }
}

private fun commentLabel(text: String) = JLabel("<html>$text</html>").apply {
  font = JBFont.small()
  foreground = UIUtil.getLabelInfoForeground()
}

/** One component of a row, with a comment under it when given. */
class Cell<out T : JComponent> internal constructor(val component: T, private val row: Row) {
  internal val wrapper = object : JPanel(BorderLayout()) {
    // A layout gives no component less than its minimum width.
    override fun getPreferredSize() = super.getPreferredSize().apply { width = maxOf(width, component.minimumSize.width) }
  }.apply { isOpaque = false; add(component, BorderLayout.CENTER) }
  internal val constraints = GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, Insets(2, 0, 2, scale(8)), 0, 0)
  internal val root get() = row.root

  fun comment(text: String) = apply { wrapper.add(commentLabel(text), BorderLayout.SOUTH) }
  fun align(align: Align) = apply {
    when (align) {
      AlignX.FILL -> { constraints.fill = GridBagConstraints.HORIZONTAL; constraints.weightx = 1.0 }
      AlignX.RIGHT -> constraints.anchor = GridBagConstraints.EAST
      AlignX.CENTER -> constraints.anchor = GridBagConstraints.CENTER
      else -> constraints.anchor = GridBagConstraints.WEST
    }
    row.update(this)
  }
  fun resizableColumn() = apply { constraints.weightx = 1.0; row.update(this) }
  fun focused() = apply { component.addHierarchyListener { if (component.isShowing) component.requestFocusInWindow() } }
  fun applyToComponent(task: T.() -> Unit) = apply { component.task() }
  fun enabled(isEnabled: Boolean) = apply { component.isEnabled = isEnabled }
  fun visible(isVisible: Boolean) = apply { wrapper.isVisible = isVisible }
  fun visibleIf(p: ObservableProperty<Boolean>) = follow(p) { visible(it) }
  fun enabledIf(p: ObservableProperty<Boolean>) = follow(p) { enabled(it) }
  fun onReset(callback: () -> Unit) = apply { root.resets += callback }

  /** [listener] hears the button's selection changes and the text component's edits. */
  fun onChanged(listener: (T) -> Unit) = apply {
    when (val c = component) {
      is AbstractButton -> c.addItemListener { listener(component) }
      is JTextComponent -> c.document.addDocumentListener(object : DocumentListener {
        override fun insertUpdate(e: DocumentEvent) = listener(component)
        override fun removeUpdate(e: DocumentEvent) = listener(component)
        override fun changedUpdate(e: DocumentEvent) = listener(component)
      })
    }
  }
}

/** The button shows [getter]'s value on reset; a changed selection goes to [setter] on apply. */
fun <T : AbstractButton> Cell<T>.bindSelected(getter: () -> Boolean, setter: (Boolean) -> Unit): Cell<T> = apply {
  component.isSelected = getter()
  root.resets += { component.isSelected = getter() }
  root.modified += { component.isSelected != getter() }
  root.applies += { if (component.isSelected != getter()) setter(component.isSelected) }
}

/** The text and [property] follow each other as either changes; the edits of showing the property's value aren't set back. */
fun <T : JTextComponent> Cell<T>.bindText(property: ObservableMutableProperty<String>): Cell<T> = apply {
  var showing = false
  fun show(value: String) { if (component.text != value) { showing = true; try { component.text = value } finally { showing = false } } }
  show(property.get())
  property.afterChange(::show)
  onChanged { if (!showing && property.get() != it.text) property.set(it.text) }
}

/** The label shows [property]'s value. */
@JvmName("bindLabelText")
fun <T : JLabel> Cell<T>.bindText(property: ObservableProperty<String>): Cell<T> = apply {
  component.text = property.get()
  property.afterChange { component.text = it }
}
