// Stand-in for the host's small UI helpers: StartupUiUtil, GraphicsUtil, MacUIUtil, HTMLEditorKitBuilder, TextTransferable, PositionTracker.
package com.intellij.util.ui

import com.intellij.openapi.Disposable
import com.intellij.ui.awt.RelativePoint
import java.awt.Font
import java.awt.RenderingHints
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import javax.swing.JComponent
import javax.swing.UIManager
import javax.swing.text.html.HTMLEditorKit

object StartupUiUtil {
  @JvmStatic fun getLabelFont(): Font = JBFont.label()
}

object GraphicsUtil {
  /** Sets the text antialiasing hint the component's look and feel paints text with. */
  @JvmStatic fun setAntialiasingType(component: JComponent, hint: Any?) = component.putClientProperty(RenderingHints.KEY_TEXT_ANTIALIASING, hint)
}

object MacUIUtil {
  @JvmField val USE_QUARTZ = System.getProperty("os.name").startsWith("Mac")
}

object HTMLEditorKitBuilder {
  @JvmStatic fun simple() = HTMLEditorKit()
}

/** Clipboard contents as HTML and as plain text. */
class TextTransferable(private val html: CharSequence, private val plain: CharSequence) : Transferable {
  private val flavors = arrayOf(DataFlavor("text/html;class=java.lang.String"), DataFlavor.stringFlavor)
  override fun getTransferDataFlavors() = flavors.clone()
  override fun isDataFlavorSupported(flavor: DataFlavor) = flavors.any { it.equals(flavor) }
  override fun getTransferData(flavor: DataFlavor): Any = when {
    flavor.equals(flavors[0]) -> html.toString()
    flavor.equals(DataFlavor.stringFlavor) -> plain.toString()
    else -> throw UnsupportedFlavorException(flavor)
  }
}

/** Follows [component]: the shown [T] is moved to [recalculateLocation] on [revalidate] and when the component moves. */
abstract class PositionTracker<T>(val component: JComponent) : Disposable {
  private var client: T? = null
  private var onMove: ((RelativePoint) -> Unit)? = null
  private val listener = object : java.awt.event.ComponentAdapter() {
    override fun componentMoved(e: java.awt.event.ComponentEvent) = revalidate()
    override fun componentResized(e: java.awt.event.ComponentEvent) = revalidate()
  }

  abstract fun recalculateLocation(balloon: T): RelativePoint

  fun init(client: T, onMove: (RelativePoint) -> Unit) {
    this.client = client
    this.onMove = onMove
    component.addComponentListener(listener)
  }

  fun revalidate() { client?.let { onMove?.invoke(recalculateLocation(it)) } }

  override fun dispose() { component.removeComponentListener(listener); client = null }
}
