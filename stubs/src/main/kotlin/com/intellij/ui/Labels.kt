// Stand-in for the host's link labels (HyperlinkLabel, HoverHyperlinkLabel) and its AnimatedIcon spinner.
package com.intellij.ui

import java.awt.BasicStroke
import java.awt.Component
import java.awt.Cursor
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.event.EventListenerList
import javax.swing.event.HyperlinkEvent
import javax.swing.event.HyperlinkListener

/** A label shown as a link; a click is reported to its hyperlink listeners. */
open class HyperlinkLabel(text: String = "") : JLabel() {
  private val listeners = EventListenerList()

  init {
    setHyperlinkText(text)
    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        val event = HyperlinkEvent(this@HyperlinkLabel, HyperlinkEvent.EventType.ACTIVATED, null, null, null, e)
        listeners.getListeners(HyperlinkListener::class.java).forEach { it.hyperlinkUpdate(event) }
      }
    })
  }

  open fun setHyperlinkText(text: String) { this.text = "<html><a href=''>$text</a></html>" }

  fun addHyperlinkListener(listener: HyperlinkListener) = listeners.add(HyperlinkListener::class.java, listener)

  fun setIconAtRight(atRight: Boolean) { horizontalTextPosition = if (atRight) LEADING else TRAILING }

  /** The whole label, its icon too, is the link here. */
  fun setUseIconAsLink(useIcon: Boolean) {}
}

/** A link label whose text is set as is. */
open class HoverHyperlinkLabel(text: String) : HyperlinkLabel(text) {
  override fun setHyperlinkText(text: String) = setText(text)
}

open class AnimatedIcon {
  /** A 32-pixel spinner turning with the clock; each paint asks for the next frame. */
  open class Big(private val size: Int = 32) : Icon {
    override fun getIconWidth() = size
    override fun getIconHeight() = size
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
      val g2 = g.create() as Graphics2D
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
      g2.stroke = BasicStroke(size / 10f, BasicStroke.CAP_ROUND, BasicStroke.CAP_ROUND)
      g2.color = c?.foreground ?: JBColor.border()
      g2.drawArc(x + size / 10, y + size / 10, size * 8 / 10, size * 8 / 10, -(System.currentTimeMillis() / 3 % 360).toInt(), 270)
      g2.dispose()
      c?.repaint(50)
    }
  }

  /** The 16-pixel spinner. */
  open class Default : Big(16)
}
