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
}

/** A link label whose text is set as is. */
open class HoverHyperlinkLabel(text: String) : HyperlinkLabel(text) {
  override fun setHyperlinkText(text: String) = setText(text)
}

open class AnimatedIcon {
  /** A 32-pixel spinner turning with the clock; each paint asks for the next frame. */
  open class Big : Icon {
    override fun getIconWidth() = 32
    override fun getIconHeight() = 32
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
      val g2 = g.create() as Graphics2D
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
      g2.stroke = BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.CAP_ROUND)
      g2.color = c?.foreground ?: JBColor.border()
      g2.drawArc(x + 3, y + 3, 26, 26, -(System.currentTimeMillis() / 3 % 360).toInt(), 270)
      g2.dispose()
      c?.repaint(50)
    }
  }
}
