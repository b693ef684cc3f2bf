/*
 * Provides a chat query input: a word-wrapping JBTextArea in a scroll pane, with a custom layout
 * that lets the panel grow from two to seven text rows. Every document change goes to onTextChange
 * and revalidates the panel, so its height follows the content. Enter passes the text to onSubmit,
 * Shift+Enter inserts a line break, Tab and Shift+Tab move focus, and Up on an empty field opens a
 * history popup. The popup previews the highlighted entry in a brighter colour, and when it closes
 * it keeps the chosen entry or restores the text from before it opened. The text setter ignores
 * writes while the area is disabled, so previews and restores have no effect then.
 */
package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.util.horizontal
import com.android.studio.ml.util.vertical
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.LightEditActionFactory
import com.intellij.openapi.ui.UiUtils
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.ui.ColoredListCellRenderer
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextArea
import com.intellij.util.ui.AbstractLayoutManager
import com.intellij.util.ui.JBFont
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import java.awt.Container
import java.awt.Dimension
import java.awt.Point
import java.awt.event.ActionEvent
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.beans.PropertyChangeListener
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.KeyStroke
import javax.swing.ListSelectionModel
import javax.swing.SwingConstants
import javax.swing.TransferHandler
import javax.swing.event.DocumentEvent
import javax.swing.text.BadLocationException
import javax.swing.text.DefaultCaret
import javax.swing.text.DefaultEditorKit
import javax.swing.text.DocumentFilter
import javax.swing.text.PlainDocument
import javax.swing.text.Position

/** Displays and manages query input from the user. */
internal class QueryTextArea(
    private val historyProvider: () -> List<InputHistoryEntry>,
    parentDisposable: Disposable,
    onTextChange: (String) -> Unit,
    onSubmit: (String) -> Unit,
) : BorderLayoutPanel() {

  /**
   * Clamps the panel height to the text area's preferred height, between two and seven font rows.
   * Example with insets 0 and a row height of 16: the bounds are 32 and 112, so a text area
   * preferring 200 gets 112, and the scroll pane scrolls the rest.
   */
  private class TextAreaLayout(private val textArea: JBTextArea) : AbstractLayoutManager() {
    override fun preferredLayoutSize(parent: Container): Dimension =
      synchronized(parent.treeLock) {
        // The clamp bounds have the insets removed, while the preferred height includes them.
        val preferredHeight = textArea.preferredSize.height + parent.insets.vertical
        val minimumHeight = minimumLayoutSize(parent).height - parent.insets.vertical
        val maximumHeight = maximumLayoutSize(parent).height - parent.insets.vertical
        Dimension(
          parent.width + parent.insets.horizontal,
          preferredHeight.coerceIn(minimumHeight, maximumHeight),
        )
      }

    override fun minimumLayoutSize(parent: Container): Dimension =
      synchronized(parent.treeLock) {
        // Two rows of the current font form the minimum; the width just fills the parent.
        val fixedHeight = 2 * textArea.rowHeight()
        val fixedWidth = parent.width - parent.insets.horizontal
        Dimension(fixedWidth, fixedHeight + parent.insets.vertical)
      }

    override fun maximumLayoutSize(parent: Container): Dimension =
      synchronized(parent.treeLock) {
        val fixedHeight = 7 * textArea.rowHeight()
        val fixedWidth = parent.width - parent.insets.horizontal
        Dimension(fixedWidth, fixedHeight + parent.insets.vertical)
      }

    /**
     * Uses the font metrics height only, so the row bounds ignore any extra line spacing.
     */
    private fun JBTextArea.rowHeight(): Int {
      val fontMetrics = getFontMetrics(font)
      return fontMetrics.height
    }

    override fun layoutContainer(parent: Container) {
      synchronized(parent.treeLock) {
        val preferredSize = preferredLayoutSize(parent)
        val insets = parent.insets
        // single() throws unless the parent has exactly one child; init adds only the scroll pane.
        val component = parent.components.single()
        // Anchors the child at the top-left inset with the clamped height, so the scroll pane
        // handles any overflow.
        component.setBounds(
          insets.left,
          insets.top,
          parent.width - insets.horizontal,
          preferredSize.height,
        )
      }
    }
  }

  private val textArea =
    object : JBTextArea() {
      init {
        setupKeyboardShortcuts()
        // Replaces the default document so the listener and filter below are attached before any
        // text is entered.
        document = createDocument()
        isOpaque = false
        font = JBFont.label()
        UiUtils.setEmptyState(this, SmlBundle.message("sml.studiobot.timeline.query.emptyText"))
        lineWrap = true
        wrapStyleWord = true
      }

      private fun setupKeyboardShortcuts() {
        // Each of these bindings works only while the text area has focus, and the bindings given
        // parentDisposable are removed when it is disposed.
        LightEditActionFactory.create { transferFocus() }
          .registerCustomShortcutSet(
            CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0)),
            this,
            parentDisposable,
          )
        LightEditActionFactory.create { transferFocusBackward() }
          .registerCustomShortcutSet(
            CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK)),
            this,
            parentDisposable,
          )
        // Submits the current text as it stands; the field is not cleared here.
        LightEditActionFactory.create { onSubmit(this.text) }
          .registerCustomShortcutSet(
            CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)),
            this,
            parentDisposable,
          )
        LightEditActionFactory.create {
            // Runs the standard editor line-break action against this text area, so Shift+Enter
            // still adds newlines while plain Enter submits.
            DefaultEditorKit.InsertBreakAction().actionPerformed(ActionEvent(this, 0, "action"))
          }
          .registerCustomShortcutSet(
            CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK)),
            this,
          )
        LightEditActionFactory.create {
            // Up opens history only when the field is empty. Otherwise the caret moves up one
            // visual line through moveCursorUp, because this binding takes the Up key.
            if (text.isEmpty()) {
              this@QueryTextArea.maybeShowHistoryPopup()
            } else {
              moveCursorUp()
            }
          }
          .registerCustomShortcutSet(
            CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0)),
            this,
            parentDisposable,
          )
      }

      private fun createDocument(): PlainDocument =
        PlainDocument().apply {
          putProperty("trimTextOnPaste", true)
          // An empty filter passes every insert and remove through unchanged.
          documentFilter = object : DocumentFilter() {}
          addDocumentListener(
            object : DocumentAdapter() {
              override fun textChanged(e: DocumentEvent) {
                // Also fires for text set by history previews and restores, not only for typing.
                onTextChange(text)
                // Revalidating reruns TextAreaLayout, so the panel grows or shrinks as lines wrap.
                this@QueryTextArea.revalidate()
              }
            }
          )
        }

      // Falls back to the last line when the offset is outside the document
      override fun getLineOfOffset(offset: Int): Int =
        try {
          // With no text the line count can be 0, and the coerce keeps the fallback at 0 rather
          // than -1.
          super.getLineOfOffset(offset)
        } catch (e: BadLocationException) {
          (lineCount - 1).coerceAtLeast(0)
        }
    }

  private val scrollPane = object : JBScrollPane(textArea) {}

  init {
    // The layout is installed before the scroll pane is added, and it ignores the bottom
    // constraint.
    layout = TextAreaLayout(textArea)
    addToBottom(scrollPane)
    textArea.registerPropertyChangeListeners()
  }

  var text: String
    get() = textArea.text
    set(value) {
      // Writes are dropped while the area is disabled, so history previews do nothing then.
      if (textArea.isEnabled) {
        textArea.text = value
      }
    }

  override fun updateUI() {
    super.updateUI()
    isOpaque = false
    // The superclass constructor can call updateUI before textArea is initialized, so the field
    // can still be null here.
    textArea?.font = JBFont.label()
  }

  private fun JComponent.registerPropertyChangeListeners() {
    // Registered on the text area in init, so a theme change to its background or font reapplies
    // the label font and repaints.
    val listener =
      PropertyChangeListener { evt ->
        if (evt.propertyName == "background" || evt.propertyName == "font") {
          textArea.font = JBFont.label()
          this@registerPropertyChangeListeners.repaint()
        }
      }
    this@registerPropertyChangeListeners.addPropertyChangeListener("background", listener)
    this@registerPropertyChangeListeners.addPropertyChangeListener("font", listener)
  }

  fun placeCursorAtEndOfText() {
    // Puts the caret after the last character, for example offset 5 for "hello".
    textArea.caretPosition = text.length
  }

  override fun requestFocus() {
    textArea.requestFocus()
  }

  internal fun setTextAreaEnabled(value: Boolean) {
    // Making it unfocusable as well keeps Tab traversal from landing on a disabled field.
    textArea.isEnabled = value
    textArea.isFocusable = value
  }

  /**
   * Used by the Up shortcut so that an empty history opens no popup; the public overload below
   * opens one regardless.
   */
  private fun maybeShowHistoryPopup() {
    val historyEntries = historyProvider()
    if (historyEntries.isNotEmpty()) {
      showHistoryPopup(historyEntries)
    }
  }

  fun showHistoryPopup() {
    showHistoryPopup(historyProvider())
  }

  private fun showHistoryPopup(entries: List<InputHistoryEntry>) {
    // Shared with the close listener so that closing without a choice can restore the original
    // text.
    var somethingWasChosen = false
    val previousText = this@QueryTextArea.text
    // Preselects the last entry. Moving the selection previews each entry in the field, and
    // filtering matches on the query text.
    JBPopupFactory.getInstance()
      .createPopupChooserBuilder(entries)
      .setVisibleRowCount(5)
      .setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
      .setSelectedValue(entries.lastOrNull(), true)
      .setItemSelectedCallback { entry -> entry?.let { previewQueryFromHistory(it.query) } }
      .setItemChosenCallback { entry ->
        somethingWasChosen = true
        // Resets the preview colour and keeps the chosen query as the real text.
        finishQueryPreview(entry.query)
        placeCursorAtEndOfText()
      }
      .setRenderer(
        object : ColoredListCellRenderer<InputHistoryEntry>() {
          override fun customizeCellRenderer(
            list: JList<out InputHistoryEntry>,
            value: InputHistoryEntry?,
            index: Int,
            selected: Boolean,
            hasFocus: Boolean,
          ) {
            // Only the first 50 characters appear in the list; the full query is still used when
            // the entry is chosen.
            value?.let { append(it.query.take(MAX_QUERY_PREVIEW_LENGTH)) }
          }
        }
      )
      .addListener(
        object : JBPopupListener {
          override fun beforeShown(event: LightweightWindowEvent) {
            val popup = event.asPopup()
            // Starts at the panel's top border and shifts up by the popup height, so the popup
            // sits directly above the input.
            val relativePoint = RelativePoint(this@QueryTextArea, Point(0, -insets.top))
            val popUpLocation = Point(relativePoint.screenPoint)
            popUpLocation.translate(0, -popup.size.height)
            popup.setLocation(popUpLocation)
          }

          override fun onClosed(event: LightweightWindowEvent) {
            textArea.requestFocusInWindow()
            // The check runs later on the event queue, after the current closing event has
            // finished.
            ApplicationManager.getApplication().invokeLater {
              if (!somethingWasChosen) {
                finishQueryPreview(previousText)
              }
            }
          }
        }
      )
      .setNamerForFiltering(InputHistoryEntry::query)
      .setAutoPackHeightOnFiltering(false)
      .setTitle(SmlBundle.message("sml.studiobot.timeline.query.historyPopup.title"))
      .createPopup()
      .show(textArea)
  }

  private fun previewQueryFromHistory(text: String) {
    this.text = text
    // A brighter colour marks the text as a preview, and selecting all of it lets typing replace
    // it.
    textArea.foreground = JBUI.CurrentTheme.Label.foreground().brighter()
    textArea.selectAll()
  }

  private fun finishQueryPreview(textToDisplay: String) {
    text = textToDisplay
    textArea.foreground = JBUI.CurrentTheme.Label.foreground()
  }

  private fun JBTextArea.moveCursorUp() {
    val caret = this.caret as DefaultCaret
    // Filled by the lookup with the bias of the new position; it stays null if the lookup sets
    // none.
    val biasRet = arrayOfNulls<Position.Bias>(1)
    val pos: Int =
      if (navigationFilter != null) {
        // Uses an installed navigation filter, if any, before the UI delegate to find the position
        // one line north of the dot.
        navigationFilter.getNextVisualPositionFrom(this, caret.getDot(), caret.dotBias, SwingConstants.NORTH, biasRet)
      } else {
        ui.getNextVisualPositionFrom(this, caret.getDot(), caret.dotBias, SwingConstants.NORTH, biasRet)
      }
    // Read before setDot so the caret keeps its preferred column across repeated Up presses.
    val magicPosition = caret.magicCaretPosition
    if (biasRet[0] == null) {
      biasRet[0] = Position.Bias.Forward
    }
    caret.setDot(pos, biasRet[0])
    // Restore the caret magic position because setDot force its reset
    caret.setMagicCaretPosition(magicPosition)
  }

  fun pasteString(pasteString: String) {
    // Inserts at the caret without replacing any selected text.
    textArea.insert(pasteString, textArea.caretPosition)
  }

  override fun setTransferHandler(newHandler: TransferHandler?) {
    // Sends drag-and-drop and clipboard handling to the text area, which is the component that
    // receives those events.
    textArea.transferHandler = newHandler
  }

  companion object {
    private const val MAX_QUERY_PREVIEW_LENGTH = 50
  }
}
