// Stand-in for the host's panels and layouts: DialogWrapper, DialogPanel, Splitter, SimpleToolWindowPanel, VerticalFlowLayout, ComboBox, UiUtils.
package com.intellij.openapi.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.components.EMPTY_TEXT_KEY
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.KeyboardFocusManager
import java.awt.LayoutManager
import javax.swing.ComboBoxModel
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.JSplitPane

/** A dialog with the subclass's center panel above OK and Cancel; its [disposable] is disposed when it closes. */
abstract class DialogWrapper(project: Project?) {
  val disposable: Disposable = Disposer.newDisposable()
  var title: String = ""
  var isModal = true
  var isResizable = true
  var exitCode = CANCEL_EXIT_CODE
    private set
  private var dialog: JDialog? = null

  protected abstract fun createCenterPanel(): JComponent?

  protected fun init() {
    dialog = JDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow).apply {
      defaultCloseOperation = JDialog.DISPOSE_ON_CLOSE
      addWindowListener(object : java.awt.event.WindowAdapter() {
        override fun windowClosed(e: java.awt.event.WindowEvent) = Disposer.dispose(disposable)
      })
      createCenterPanel()?.let { contentPane.add(it, BorderLayout.CENTER) }
      contentPane.add(JPanel(FlowLayout(FlowLayout.TRAILING)).apply {
        add(JButton("OK").apply { addActionListener { close(OK_EXIT_CODE) } })
        add(JButton("Cancel").apply { addActionListener { close(CANCEL_EXIT_CODE) } })
      }, BorderLayout.SOUTH)
    }
  }

  fun show() {
    val d = dialog ?: return
    d.title = title
    d.isModal = isModal
    d.isResizable = isResizable
    d.pack()
    d.contentPane.minimumSize.let { d.setSize(maxOf(d.width, it.width), maxOf(d.height, it.height)) }
    d.setLocationRelativeTo(d.owner)
    d.isVisible = true
  }

  fun close(exitCode: Int) {
    this.exitCode = exitCode
    dialog?.dispose()
  }

  companion object {
    const val OK_EXIT_CODE = 0
    const val CANCEL_EXIT_CODE = 1
  }
}

/** The panel the settings form builder lays out; bound values are applied, reset and compared through it. */
open class DialogPanel(layout: LayoutManager) : JPanel(layout) {
  internal val applies = mutableListOf<() -> Unit>()
  internal val resets = mutableListOf<() -> Unit>()
  internal val modified = mutableListOf<() -> Boolean>()

  fun apply() = applies.forEach { it() }
  fun reset() = resets.forEach { it() }
  fun isModified() = modified.any { it() }
}

/** Two components side by side ([vertical]: one above the other), [proportion] of the space to the first. */
open class Splitter @JvmOverloads constructor(vertical: Boolean = false, proportion: Float = 0.5f) : JPanel(BorderLayout()) {
  private val split = JSplitPane(if (vertical) JSplitPane.VERTICAL_SPLIT else JSplitPane.HORIZONTAL_SPLIT).apply {
    resizeWeight = proportion.toDouble()
    border = null
  }

  init {
    add(split, BorderLayout.CENTER)
    addHierarchyListener { if (isShowing) split.setDividerLocation(proportion.toDouble()) }
  }

  fun setFirstComponent(c: JComponent?) = if (split.orientation == JSplitPane.VERTICAL_SPLIT) split.topComponent = c else split.leftComponent = c
  fun setSecondComponent(c: JComponent?) = if (split.orientation == JSplitPane.VERTICAL_SPLIT) split.bottomComponent = c else split.rightComponent = c
  fun setDividerWidth(width: Int) { split.dividerSize = width }
}

/** A tool window's panel: a toolbar above ([vertical]) or beside the content. */
open class SimpleToolWindowPanel @JvmOverloads constructor(private var vertical: Boolean, borderless: Boolean = false) : JPanel(BorderLayout()) {
  var toolbar: JComponent? = null
    set(value) { field?.let { remove(it) }; field = value; value?.let { add(it, if (vertical) BorderLayout.NORTH else BorderLayout.WEST) }; revalidate(); repaint() }
  var content: JComponent? = null
    set(value) { field?.let { remove(it) }; field = value; value?.let { add(it, BorderLayout.CENTER) }; revalidate(); repaint() }

  open fun isVertical() = vertical
  open fun setVertical(vertical: Boolean) { this.vertical = vertical }
}

/** Lays the components out top to bottom, each at its preferred height and the container's full width. */
open class VerticalFlowLayout @JvmOverloads constructor(private val vGap: Int = 5) : LayoutManager {
  override fun addLayoutComponent(name: String?, comp: Component?) {}
  override fun removeLayoutComponent(comp: Component?) {}
  override fun minimumLayoutSize(parent: Container) = preferredLayoutSize(parent)
  override fun preferredLayoutSize(parent: Container): Dimension {
    val visible = parent.components.filter { it.isVisible }
    val i = parent.insets
    return Dimension((visible.maxOfOrNull { it.preferredSize.width } ?: 0) + i.left + i.right,
      visible.sumOf { it.preferredSize.height + vGap } + vGap + i.top + i.bottom)
  }
  override fun layoutContainer(parent: Container) {
    val i = parent.insets
    var y = i.top + vGap
    parent.components.filter { it.isVisible }.forEach {
      val h = it.preferredSize.height
      it.setBounds(i.left, y, parent.width - i.left - i.right, h)
      y += h + vGap
    }
  }
}

open class ComboBox<E>(model: ComboBoxModel<E>) : JComboBox<E>(model)

object UiUtils {
  /** Shows [text] in grey while the text component is empty. */
  @JvmStatic fun setEmptyState(component: JComponent, text: String) = component.putClientProperty(EMPTY_TEXT_KEY, text)
}
