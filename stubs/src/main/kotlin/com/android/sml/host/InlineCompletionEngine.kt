// The host's inline completion: on a typed character or Alt+\ it asks the registered providers, shows the first variant
// as grey text at the caret, Tab inserts it and Escape hides it, telling the editor's listeners; and the host's hints.
package com.android.sml.host

import com.intellij.codeInsight.hint.HintManager
import com.intellij.codeInsight.inline.completion.InlineCompletion
import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionEventListener
import com.intellij.codeInsight.inline.completion.InlineCompletionEventType
import com.intellij.codeInsight.inline.completion.InlineCompletionHandler
import com.intellij.codeInsight.inline.completion.InlineCompletionInsertEnvironment
import com.intellij.codeInsight.inline.completion.InlineCompletionProvider
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.codeInsight.inline.completion.session.InlineCompletionContext
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionVariant
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.util.TextRange
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import java.awt.Color
import java.awt.Font
import java.awt.Graphics
import java.awt.Rectangle
import java.awt.event.ActionEvent
import java.awt.event.InputEvent
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.*

class InlineCompletionEngine(private val editor: Editor, private val area: JTextArea, private val scope: CoroutineScope) : InlineCompletionHandler {
  private class Shown(val provider: InlineCompletionProvider, val request: InlineCompletionRequest, val variant: InlineCompletionVariant,
                      val elements: List<InlineCompletionElement>) {
    val text = elements.joinToString("") { it.text }
  }

  private val listeners = CopyOnWriteArrayList<InlineCompletionEventListener>()
  private var job: Job? = null
  private var shown: Shown? = null

  init {
    editor.putUserData(InlineCompletion.HANDLER, this)
    val tab = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0)
    KeymapUtil.shortcuts["InsertInlineCompletionAction"] = tab
    bind(tab) { insert() }
    bind(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0)) { hide() }
    bind(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SLASH, InputEvent.ALT_DOWN_MASK)) { request(InlineCompletionEvent.DirectCall(editor)); true }
    area.addKeyListener(object : KeyAdapter() {
      override fun keyTyped(e: KeyEvent) {
        if ((e.keyChar >= ' ' || e.keyChar == '\n') && e.keyChar != '\u007f' && !e.isAltDown && !e.isControlDown && !e.isMetaDown)
          SwingUtilities.invokeLater { request(InlineCompletionEvent.DocumentChange(e.keyChar.toString(), editor)) }
      }
    })
    area.addCaretListener { if (shown.let { it != null && it.request.startOffset != area.caretPosition }) hide() }
  }

  /** Runs [f] on the key; when it does nothing the key does what it did before. */
  private fun bind(key: KeyStroke, f: () -> Boolean) {
    val old = area.getInputMap().get(key)?.let { area.actionMap.get(it) }
    area.inputMap.put(key, "inline.completion $key")
    area.actionMap.put("inline.completion $key", object : AbstractAction() {
      override fun actionPerformed(e: ActionEvent) { if (!f()) old?.actionPerformed(e) }
    })
  }

  override fun addEventListener(listener: InlineCompletionEventListener) { listeners += listener }

  private fun fire(event: InlineCompletionEventType) = listeners.forEach { safe("inline completion listener") { it.on(event) } }

  /** Asks the providers in turn; the first enabled one with a non-empty variant is shown, if the caret has not moved. A newer request cancels this one. */
  fun request(event: InlineCompletionEvent) {
    hide()
    job?.cancel()
    job = scope.launch {
      try {
        val request = event.toRequest() ?: return@launch
        for (provider in InlineCompletionProvider.EP_NAME.extensionList) {
          if (!provider.isEnabled(event)) continue
          val variant = provider.getSuggestion(request).getVariants().firstOrNull() ?: continue
          val elements = variant.elements.toList().ifEmpty { null } ?: continue
          onEdt { if (isActive && area.caretPosition == request.startOffset) show(Shown(provider, request, variant, elements)) }
          return@launch
        }
      } catch (e: CancellationException) { throw e } catch (t: Throwable) { log("inline completion failed", t) }
    }
  }

  private fun show(s: Shown) {
    shown = s
    editor.putUserData(InlineCompletionContext.KEY, InlineCompletionContext(s.elements))
    fire(InlineCompletionEventType.Show(0))
    area.revalidate()
    area.repaint()
  }

  private fun clear() {
    editor.putUserData(InlineCompletionContext.KEY, null)
    fire(InlineCompletionEventType.Hide)
    area.revalidate()
    area.repaint()
  }

  fun hide(): Boolean {
    shown ?: return false
    shown = null
    clear()
    return true
  }

  /** Puts the shown text at its offset, lets the provider's handler see it, and asks again from its end. */
  fun insert(): Boolean {
    val s = shown ?: return false
    shown = null
    val offset = s.request.startOffset
    area.insert(s.text, offset)
    area.caretPosition = offset + s.text.length
    fire(InlineCompletionEventType.Insert)
    safe("insert handler") {
      val environment = InlineCompletionInsertEnvironment(editor, s.request.file, TextRange(offset, offset + s.text.length))
      s.variant.data.copyUserDataTo(environment)
      s.provider.insertHandler.afterInsertion(environment, s.elements)
    }
    clear()
    request(InlineCompletionEvent.DocumentChange(s.text, editor))
    return true
  }

  /** The height that the shown text's lines after its first take below its line. */
  val room get() = shown?.let { (it.text.lines().size - 1) * area.getFontMetrics(area.font).height } ?: 0

  /**
   * Paints the text area with [paintText], the lines below the caret's moved down by [room] so that the shown text's further
   * lines push them down as in the IDE, then the shown text after the caret in grey, and the editor's inlays after its first
   * line (without it, after the text's first line).
   */
  fun paint(g: Graphics, paintText: (Graphics) -> Unit) {
    val shownAt = shown?.let { area.modelToView2D(it.request.startOffset) }
    if (shownAt == null) paintText(g) else {
      val split = (shownAt.y + shownAt.height).toInt()
      paintText(g.create().apply { clipRect(0, 0, area.width, split) })
      paintText(g.create().apply { translate(0, room); clipRect(0, split, area.width, area.height) })
      g.color = area.background
      g.fillRect(0, split, area.width, room)
    }
    g.font = area.font.deriveFont(Font.ITALIC)
    g.color = Color.GRAY
    val s = shown
    if (s == null) {
      val end = area.text.indexOf('\n').let { if (it < 0) area.text.length else it }
      area.modelToView2D(end)?.let { paintInlays(g, it.x.toInt(), it.y.toInt()) }
      return
    }
    val at = area.modelToView2D(s.request.startOffset) ?: return
    s.text.lines().forEachIndexed { i, line ->
      g.drawString(line, if (i == 0) at.x.toInt() else area.insets.left, at.y.toInt() + g.fontMetrics.ascent + i * g.fontMetrics.height)
    }
    paintInlays(g, at.x.toInt() + g.fontMetrics.stringWidth(s.text.lines().first()), at.y.toInt())
  }

  /** Paints the editor's inlays in a row from ([x], [y]), each after a gap. */
  private fun paintInlays(g: Graphics, x: Int, y: Int) {
    var left = x
    for (inlay in editor.inlayModel.inlays) {
      left += g.fontMetrics.stringWidth("   ")
      val width = inlay.renderer.calcWidthInPixels(inlay)
      inlay.renderer.paint(inlay, g, Rectangle(left, y, width, g.fontMetrics.height), TextAttributes())
      left += width
    }
  }
}

/** Shows a hint under the caret for a few seconds. */
class Hints : HintManager() {
  override fun showInformationHint(editor: Editor, text: String) = SwingUtilities.invokeLater {
    val c = editor.contentComponent
    val p = editor.offsetToXY(editor.caretModel.offset).apply { translate(0, editor.lineHeight) }
    SwingUtilities.convertPointToScreen(p, c)
    val popup = PopupFactory.getSharedInstance().getPopup(c, JLabel(text).apply { border = BorderFactory.createEmptyBorder(4, 8, 4, 8) }, p.x, p.y)
    popup.show()
    Timer(3000) { popup.hide() }.apply { isRepeats = false }.start()
  }
}
