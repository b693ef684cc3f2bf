// Stand-in for the host's popups: JBPopupFactory with list choosers, list popups and balloons, all shown in undecorated windows.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.ui.JBColor
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.ui.PositionTracker
import java.awt.AWTEvent
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.KeyboardFocusManager
import java.awt.Point
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.AWTEventListener
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JWindow
import javax.swing.KeyStroke
import javax.swing.ListCellRenderer
import javax.swing.SwingUtilities

interface JBPopup : Disposable {
  val size: Dimension
  fun setLocation(screenPoint: Point)
  fun addListener(listener: JBPopupListener)
  fun show(point: RelativePoint)
  /** Shows the popup under [owner]. */
  fun show(owner: Component) = show(RelativePoint(owner, Point(0, owner.height)))
  fun showInCenterOf(component: Component)
  fun showInFocusCenter()
  fun showCenteredInCurrentWindow(project: Project)
  fun cancel()
  override fun dispose() = cancel()
}

interface ListPopup : JBPopup

interface JBPopupListener {
  fun beforeShown(event: LightweightWindowEvent) {}
  fun onClosed(event: LightweightWindowEvent) {}
}

class LightweightWindowEvent(private val popup: JBPopup) {
  fun asPopup() = popup
}

interface PopupStep<T> {
  companion object {
    @JvmField val FINAL_CHOICE: PopupStep<*>? = null
  }
}

interface Balloon : Disposable {
  enum class Position { below, above, atLeft, atRight }
  fun show(target: RelativePoint, position: Position)
  fun show(tracker: PositionTracker<Balloon>, position: Position)
  fun hide()
  override fun dispose() = hide()
}

interface BalloonBuilder {
  fun setHideOnKeyOutside(hide: Boolean): BalloonBuilder
  fun setHideOnClickOutside(hide: Boolean): BalloonBuilder
  fun setHideOnFrameResize(hide: Boolean): BalloonBuilder
  fun setHideOnAction(hide: Boolean): BalloonBuilder
  fun setAnimationCycle(time: Int): BalloonBuilder
  fun setShadow(shadow: Boolean): BalloonBuilder
  fun setBlockClicksThroughBalloon(block: Boolean): BalloonBuilder
  fun setFillColor(color: Color): BalloonBuilder
  fun setBorderColor(color: Color): BalloonBuilder
  fun setShowCallout(show: Boolean): BalloonBuilder
  fun setRequestFocus(requestFocus: Boolean): BalloonBuilder
  fun createBalloon(): Balloon
}

private fun activeWindow(): Window? = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow

/** Calls [hide] on each input event that [hides], told whether it is inside the window that [window] gives while it is shown. */
/** Events in a modal dialog (such as a file chooser the popup opened) count as inside it. */
private fun dismisser(window: () -> Window?, hides: (AWTEvent, Boolean) -> Boolean, hide: () -> Unit) = AWTEventListener { e ->
  val w = window() ?: return@AWTEventListener
  val source = e.source as? Component
  val modal = (source as? java.awt.Dialog ?: source?.let { SwingUtilities.getWindowAncestor(it) } as? java.awt.Dialog)?.isModal == true
  if (hides(e, modal || source?.let { SwingUtilities.isDescendingFrom(it, w) } == true)) hide()
}

/** A popup in an undecorated window that stays open until chosen, or closed by Escape or a click outside it. */
private class WindowPopup(private val content: JComponent, private val title: String?, private val focus: JComponent = content) : ListPopup {
  private val listeners = mutableListOf<JBPopupListener>()
  private var window: JWindow? = null
  private val outside = dismisser({ window }, { e, inside ->
    e.id == MouseEvent.MOUSE_PRESSED && !inside || e.id == KeyEvent.KEY_PRESSED && (e as KeyEvent).keyCode == KeyEvent.VK_ESCAPE
  }) { cancel() }

  override val size: Dimension get() = window?.size ?: content.preferredSize
  override fun setLocation(screenPoint: Point) { window?.location = screenPoint }
  override fun addListener(listener: JBPopupListener) { listeners += listener }
  override fun show(point: RelativePoint) = open(point.component) { point.screenPoint }
  override fun showInCenterOf(component: Component) = open(component) {
    component.locationOnScreen.apply { translate((component.width - it.width) / 2, (component.height - it.height) / 2) }
  }
  override fun showInFocusCenter() = (KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner ?: activeWindow())
    ?.let { showInCenterOf(it) } ?: open(null) { Point(0, 0) }
  /**
   * The project is ignored in this stub, and the popup centres on the focus owner. The platform
   * centres it in that project's window.
   */
  override fun showCenteredInCurrentWindow(project: Project) = showInFocusCenter()

  override fun cancel() {
    val w = window ?: return
    window = null
    Toolkit.getDefaultToolkit().removeAWTEventListener(outside)
    w.dispose()
    listeners.forEach { it.onClosed(LightweightWindowEvent(this)) }
  }

  private fun open(owner: Component?, location: (JWindow) -> Point) {
    val w = JWindow(owner?.let { it as? Window ?: SwingUtilities.getWindowAncestor(it) } ?: activeWindow())
    w.contentPane = JPanel(BorderLayout()).apply {
      border = BorderFactory.createLineBorder(JBColor.border())
      title?.let { add(JLabel(it).apply { border = BorderFactory.createEmptyBorder(4, 8, 4, 8) }, BorderLayout.NORTH) }
      add(content, BorderLayout.CENTER)
    }
    w.pack()
    w.location = location(w)
    window = w
    listeners.forEach { it.beforeShown(LightweightWindowEvent(this)) }
    Toolkit.getDefaultToolkit().addAWTEventListener(outside, AWTEvent.MOUSE_EVENT_MASK or AWTEvent.KEY_EVENT_MASK)
    w.isVisible = true
    focus.requestFocusInWindow()
  }
}

/** Builds a popup listing [items]; a double click or Enter chooses the selected one. */
class PopupChooserBuilder<T>(items: List<T>) {
  private val list = JList(java.util.Vector(items))
  private var title: String? = null
  private var chosen: (T) -> Unit = {}
  private val listeners = mutableListOf<JBPopupListener>()

  fun setVisibleRowCount(count: Int) = apply { list.visibleRowCount = count }
  fun setSelectionMode(mode: Int) = apply { list.selectionMode = mode }
  fun setSelectedValue(value: T?, shouldScroll: Boolean) = apply { list.setSelectedValue(value, shouldScroll) }
  fun setItemSelectedCallback(callback: (T?) -> Unit) = apply { list.addListSelectionListener { if (!it.valueIsAdjusting) callback(list.selectedValue) } }
  fun setItemChosenCallback(callback: (T) -> Unit) = apply { chosen = callback }
  fun setRenderer(renderer: ListCellRenderer<in T>) = apply { list.cellRenderer = renderer }
  /** The names the list would be filtered by as one types; this list is not filtered. */
  fun setNamerForFiltering(namer: (T) -> String?) = this
  fun setAutoPackHeightOnFiltering(autoPack: Boolean) = this
  fun setTitle(title: String) = apply { this.title = title }
  fun addListener(listener: JBPopupListener) = apply { listeners += listener }

  fun createPopup(): JBPopup {
    val popup = WindowPopup(JScrollPane(list), title, list)
    listeners.forEach(popup::addListener)
    fun choose() { list.selectedValue?.let { popup.cancel(); chosen(it) } }
    list.addMouseListener(object : MouseAdapter() { override fun mouseClicked(e: MouseEvent) { if (e.clickCount == 2) choose() } })
    list.registerKeyboardAction({ choose() }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED)
    return popup
  }
}

/** A balloon: [content] on a filled, bordered window placed beside its target; showing it takes the focus only where asked to. */
private class BalloonImpl(private val content: JComponent) : Balloon, BalloonBuilder {
  private var hideOnKeyOutside = true
  private var hideOnClickOutside = true
  private var requestFocus = false
  private var fill: Color? = null
  private var borderColor: Color = JBColor.border()
  private var window: JWindow? = null
  private var tracker: PositionTracker<Balloon>? = null
  private val outside = dismisser({ window }, { e, inside ->
    !inside && (e.id == MouseEvent.MOUSE_PRESSED && hideOnClickOutside || e.id == KeyEvent.KEY_PRESSED && hideOnKeyOutside)
  }) { hide() }

  override fun setHideOnKeyOutside(hide: Boolean) = apply { hideOnKeyOutside = hide }
  override fun setHideOnClickOutside(hide: Boolean) = apply { hideOnClickOutside = hide }
  /**
   * The settings from here to the callout flag are accepted and ignored in this stub: frame
   * resize, action, animation cycle, shadow, click blocking and callout. The platform's balloons
   * honour them, and here no callout pointer is ever drawn.
   */
  override fun setHideOnFrameResize(hide: Boolean) = this
  override fun setHideOnAction(hide: Boolean) = this
  override fun setAnimationCycle(time: Int) = this
  override fun setShadow(shadow: Boolean) = this
  override fun setBlockClicksThroughBalloon(block: Boolean) = this
  override fun setFillColor(color: Color) = apply { fill = color }
  override fun setBorderColor(color: Color) = apply { borderColor = color }
  override fun setShowCallout(show: Boolean) = this
  override fun setRequestFocus(requestFocus: Boolean) = apply { this.requestFocus = requestFocus }
  override fun createBalloon(): Balloon = this

  override fun show(target: RelativePoint, position: Balloon.Position) {
    val w = window ?: JWindow(target.component?.let { SwingUtilities.getWindowAncestor(it) } ?: activeWindow()).also { w ->
      w.contentPane = JPanel(BorderLayout()).apply {
        fill?.let { background = it }
        border = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(borderColor), BorderFactory.createEmptyBorder(4, 4, 4, 4))
        add(content, BorderLayout.CENTER)
      }
      w.isAutoRequestFocus = requestFocus
      window = w
      Toolkit.getDefaultToolkit().addAWTEventListener(outside, AWTEvent.MOUSE_EVENT_MASK or AWTEvent.KEY_EVENT_MASK)
    }
    w.pack()
    val p = target.screenPoint
    // The window is placed by its size alone around the target point; for example, below with a
    // window 200 wide puts its top-left corner 100 to the left of the point. The platform's
    // balloon also moves to keep itself on screen.
    when (position) {
      Balloon.Position.below -> p.translate(-w.width / 2, 0)
      Balloon.Position.above -> p.translate(-w.width / 2, -w.height)
      Balloon.Position.atLeft -> p.translate(-w.width, -w.height / 2)
      Balloon.Position.atRight -> p.translate(0, -w.height / 2)
    }
    w.location = p
    w.isVisible = true
  }

  override fun show(tracker: PositionTracker<Balloon>, position: Balloon.Position) {
    this.tracker = tracker
    tracker.init(this) { if (window != null) show(it, position) }
    show(tracker.recalculateLocation(this), position)
  }

  override fun hide() {
    tracker?.dispose()
    tracker = null
    Toolkit.getDefaultToolkit().removeAWTEventListener(outside)
    window?.dispose()
    window = null
  }
}

abstract class JBPopupFactory {
  abstract fun <T> createPopupChooserBuilder(items: List<T>): PopupChooserBuilder<T>
  abstract fun <T> createListPopup(step: com.intellij.openapi.ui.popup.util.BaseListPopupStep<T>, maxRowCount: Int): ListPopup
  abstract fun createBalloonBuilder(content: JComponent): BalloonBuilder

  companion object {
    private val instance = object : JBPopupFactory() {
      override fun <T> createPopupChooserBuilder(items: List<T>) = PopupChooserBuilder(items)
      override fun createBalloonBuilder(content: JComponent): BalloonBuilder = BalloonImpl(content)
      override fun <T> createListPopup(step: com.intellij.openapi.ui.popup.util.BaseListPopupStep<T>, maxRowCount: Int): ListPopup {
        val list = JList(java.util.Vector(step.values)).apply {
          visibleRowCount = minOf(maxRowCount, step.values.size)
          // Only each value's text is rendered in this stub. The platform's list popup also shows
          // the step's icons and separators and starts on its default option.
          cellRenderer = ListCellRenderer<T> { l, v, i, sel, focus ->
            javax.swing.DefaultListCellRenderer().getListCellRendererComponent(l, step.getTextFor(v), i, sel, focus)
          }
        }
        val popup = WindowPopup(JScrollPane(list), step.title, list)
        // The step that onChosen returns is dropped in this stub, so no nested popup opens. The
        // platform's list popup shows a returned step as a submenu.
        fun choose() { if (list.selectedIndex >= 0) { popup.cancel(); step.onChosen(list.selectedValue, true) } }
        // A single click chooses here, while the chooser builder needs a double click. With
        // nothing selected, choose() does nothing, so the popup stays open.
        list.addMouseListener(object : MouseAdapter() { override fun mouseClicked(e: MouseEvent) = choose() })
        list.registerKeyboardAction({ choose() }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED)
        return popup
      }
    }

    @JvmStatic fun getInstance(): JBPopupFactory = instance
  }
}
