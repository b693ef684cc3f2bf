// Stand-in for the host's component inlays: Swing components shown in an editor at an offset, kept in place as the text changes.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import javax.swing.JComponent
import javax.swing.SwingUtilities

/** Where a block inlay goes: [showAbove] its line instead of below; [showWhenFolded] is kept, the host draws no folds. */
class InlayProperties {
  var isShownAbove = false
    private set

  fun showAbove(value: Boolean) = apply { isShownAbove = value }
  fun showWhenFolded(value: Boolean) = this
}

enum class ComponentInlayAlignment { STRETCH_TO_CONTENT_WIDTH, FIT_CONTENT_WIDTH, INLINE_COMPONENT }

object ComponentInlayAlignmentCompat {
  val INLINE_COMPONENT: ComponentInlayAlignment? = ComponentInlayAlignment.INLINE_COMPONENT
}

@JvmName("addComponentInlayTo")
fun <T : JComponent> addComponentInlay(editor: Editor, offset: Int, properties: InlayProperties, component: T, alignment: ComponentInlayAlignment?): Disposable? =
  editor.addComponentInlay(offset, properties, component, alignment)

/**
 * Shows [component] over the editor's text: an inline one after the text at [offset], a block one on the line below
 * [offset]'s (above it with [InlayProperties.showAbove]), as wide as the text area when it stretches. It follows edits.
 */
fun <T : JComponent> Editor.addComponentInlay(offset: Int, properties: InlayProperties, component: T, alignment: ComponentInlayAlignment?): Disposable? {
  val area = contentComponent
  val marker = document.createRangeMarker(offset, offset)
  fun place() {
    if (!marker.isValid) return
    val size = component.preferredSize
    val at = offsetToXY(marker.startOffset)
    when {
      alignment == ComponentInlayAlignment.INLINE_COMPONENT -> component.setBounds(at.x + 4, at.y, size.width, size.height)
      properties.isShownAbove -> component.setBounds(0, at.y - size.height, size.width, size.height)
      else -> component.setBounds(0, at.y + lineHeight, if (alignment == ComponentInlayAlignment.STRETCH_TO_CONTENT_WIDTH) maxOf(size.width, area.width) else size.width, size.height)
    }
    area.revalidate()
    area.repaint()
  }
  val listener = object : DocumentListener {
    override fun documentChanged(event: DocumentEvent) = SwingUtilities.invokeLater(::place)
  }
  SwingUtilities.invokeLater { area.add(component); place() }
  document.addDocumentListener(listener)
  return Disposable {
    marker.dispose()
    document.removeDocumentListener(listener)
    SwingUtilities.invokeLater { area.remove(component); area.repaint() }
  }
}
