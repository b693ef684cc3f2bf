// Stand-in for the host's small UI classes: NewUI, BrowserHyperlinkListener, ScrollPaneFactory, IdeBorderFactory, IdeUICustomization, DisabledTraversalPolicy, TitledSeparator.
package com.intellij.ui

import com.intellij.ide.BrowserUtil
import com.intellij.ui.components.JBScrollPane
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.FocusTraversalPolicy
import java.text.MessageFormat
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSeparator
import javax.swing.border.Border
import javax.swing.event.HyperlinkEvent
import javax.swing.event.HyperlinkListener

object NewUI {
  /**
   * Always true here; the host reports whether the new UI is switched on.
   */
  @JvmStatic fun isEnabled() = true
}

/** Opens an activated link in the browser. */
open class BrowserHyperlinkListener : HyperlinkListener {
  override fun hyperlinkUpdate(e: HyperlinkEvent) {
    if (e.eventType == HyperlinkEvent.EventType.ACTIVATED) (e.url?.toString() ?: e.description)?.let { BrowserUtil.browse(it) }
  }

  companion object {
    @JvmField val INSTANCE = BrowserHyperlinkListener()
  }
}

object ScrollPaneFactory {
  @JvmStatic fun createScrollPane(view: Component?, vsbPolicy: Int, hsbPolicy: Int): JScrollPane = JBScrollPane(view, vsbPolicy, hsbPolicy)
  @JvmStatic fun createScrollPane(view: Component?, withoutBorder: Boolean): JScrollPane =
    JBScrollPane(view).apply { if (withoutBorder) border = BorderFactory.createEmptyBorder() }
}

object IdeBorderFactory {
  @JvmStatic fun createBorder(): Border = BorderFactory.createLineBorder(JBColor.border())
}

/** The host's product wording; messages are the key with its parameters. */
open class IdeUICustomization {
  /**
   * The key itself is the pattern here; the host looks the key up in its message bundle.
   */
  open fun projectMessage(key: String, vararg params: Any): String = MessageFormat.format(key, *params)

  companion object {
    private val instance = IdeUICustomization()
    @JvmStatic fun getInstance() = instance
  }
}

/** Lets no component of its container take the focus. */
class DisabledTraversalPolicy : FocusTraversalPolicy() {
  override fun getComponentAfter(aContainer: Container?, aComponent: Component?): Component? = null
  override fun getComponentBefore(aContainer: Container?, aComponent: Component?): Component? = null
  override fun getFirstComponent(aContainer: Container?): Component? = null
  override fun getLastComponent(aContainer: Container?): Component? = null
  override fun getDefaultComponent(aContainer: Container?): Component? = null
}

/** A title followed by a horizontal line. */
class TitledSeparator(text: String) : JPanel(BorderLayout(8, 0)) {
  init {
    add(JLabel(text), BorderLayout.WEST)
    add(JPanel(BorderLayout()).apply { isOpaque = false; add(JSeparator(), BorderLayout.CENTER) }, BorderLayout.CENTER)
  }
}
