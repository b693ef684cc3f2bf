/*
 * A read-only, selectable HTML pane whose copy and context-menu actions copy the selection in two
 * forms. The init block styles the pane, stops the caret from following document changes and
 * replaces the component's registered actions with a popup menu built by actionGroup. The IDE
 * finds this pane as the copy provider through getData. performCopy and the add-to-library action
 * turn the selected range into HTML plus plain text, or call a callback when nothing is selected.
 * updateUI rebuilds the editor kit with the timeline stylesheet from the current foreground and
 * font, keeping the displayed text.
 */
package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.StudioBotUi
import com.android.studio.ml.util.SimpleMouseListener
import com.android.studio.ml.util.createTimelineCss
import com.intellij.ide.CopyProvider
import com.intellij.ide.ui.AntialiasingType
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.ui.BrowserHyperlinkListener
import com.intellij.ui.DisabledTraversalPolicy
import com.intellij.ui.components.panels.NonOpaquePanel
import com.intellij.util.ui.GraphicsUtil
import com.intellij.util.ui.HTMLEditorKitBuilder
import com.intellij.util.ui.StartupUiUtil
import com.intellij.util.ui.TextTransferable
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.io.StringWriter
import javax.swing.JEditorPane
import javax.swing.event.HyperlinkListener
import javax.swing.text.DefaultCaret
import javax.swing.text.html.StyleSheet
import org.jsoup.Jsoup

/**
 * Custom text pane that is used for rendering rich text and plaintext in the timeline tool
 * window.
 *
 * The text is read-only and selectable. Custom menu actions are available for the
 * selected text.
 */
class SelectableTextPane(
  private val onCopyWithoutSelection: () -> Unit = {},
  internal val addToLibraryContext: AddToPromptLibraryActionContext = AddToPromptLibraryActionContext(),
  private val hyperlinkListener: HyperlinkListener = BrowserHyperlinkListener.INSTANCE
) : JEditorPane(), SimpleMouseListener, DataProvider, CopyProvider {
  init {
    GraphicsUtil.setAntialiasingType(this, AntialiasingType.getAAHintForSwingComponent())
    font = StartupUiUtil.getLabelFont()
    editorKit = HTMLEditorKitBuilder.simple()
    this.isEditable = false
    NonOpaquePanel.setTransparent(this)
    border = null
    foreground = StudioBotUi.Colors.Timeline.Chunk.foreground()
    addHyperlinkListener(hyperlinkListener)
    (this.caret as? DefaultCaret)?.updatePolicy = DefaultCaret.NEVER_UPDATE
    this.caretPosition = 0
    this.isFocusTraversalPolicyProvider = true
    this.focusTraversalPolicy = DisabledTraversalPolicy()
    // Drop the component's registered actions and offer copy-related actions through a context menu.
    val actionManager = ActionManager.getInstance()
    ActionUtil.clearActions(this)
    componentPopupMenu = actionManager.createActionPopupMenu("SelectableTextPaneContextMenu", actionGroup()).component
  }

  // Uses the standard copy action and, when enabled, an action that adds the selection to the
  // prompt library.
  private fun actionGroup(): DefaultActionGroup {
    // This throws a NullPointerException if no action is registered under the EditorCopy id.
    val copyAction = ActionManager.getInstance().getAction("EditorCopy")!!
    if (addToLibraryContext.enabled) {
      val addPromptToLibraryTitle = SmlBundle.message("sml.studiobot.prompt.templates.add.action.name")
      val addToLibraryAction = object : AnAction(addPromptToLibraryTitle) {
        override fun actionPerformed(e: AnActionEvent) {
          // A null selectedText means an empty selection, so no transferable is built. Otherwise
          // the library receives the plain-text flavor: the Jsoup text of the selected HTML with
          // the wbr markers removed.
          if (selectedText == null) {
            addToLibraryContext.onAddWithoutSelection()
          } else {
            val transferable = createSelectionTransferable()
            val selectionString =
              transferable.getTransferData(DataFlavor.stringFlavor).toString()
            addToLibraryContext.onAdd.invoke(selectionString)
          }
        }
      }
      return DefaultActionGroup(copyAction, addToLibraryAction)
    }
    return DefaultActionGroup(copyAction)
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    // Update checks for this pane's actions run on a background thread.
    return ActionUpdateThread.BGT
  }

  override fun getData(dataId: String): Any? {
    // Only the copy-provider key is answered, with this pane. Any other key gets null.
    return if (PlatformDataKeys.COPY_PROVIDER.`is`(dataId)) {
      this
    } else {
      null
    }
  }

  // Copy is always enabled, even with no selection, because performCopy sends that case to
  // onCopyWithoutSelection.
  override fun isCopyEnabled(dataContext: DataContext) = true

  override fun isCopyVisible(dataContext: DataContext) = true

  override fun performCopy(dataContext: DataContext) {
    if (selectedText == null) {
      onCopyWithoutSelection()
    } else {
      val transferable = createSelectionTransferable()
      CopyPasteManager.getInstance().setContents(transferable)
    }
  }

  private fun createSelectionTransferable(): Transferable {
    // Positions are taken from the document so that the start and length below come from the same
    // selection bounds.
    val start = document.createPosition(selectionStart)
    val end = document.createPosition(selectionEnd)
    // For example, a selection from offset 5 to offset 12 gives a length of 7, and the write
    // starts at offset 5.
    val richTextLength = end.offset - start.offset
    val richText = StringWriter(richTextLength).use {
      // The HTML editor kit writes markup for the range, so richText is HTML and not the visible
      // characters alone.
      editorKit.write(it, document, start.offset, richTextLength)
      it.toString()
    }
      // 'wbr' markers are only there for line wrapping, so drop them from the copied text.
      .replace("<wbr>", "")

    // Convert to plaintext. This is used when pasting into a plain text editor.
    val text = Jsoup.parse(richText).text()
    // The transferable holds both flavors: HTML for rich targets and the plain text for plain
    // editors.
    return TextTransferable(richText, text)
  }

  override fun updateUI() {
    super.updateUI()
    val foreground = foreground
    val font = font
    // The stylesheet is rebuilt from the current foreground color and font.
    resetEditorKit(createTimelineCss(foreground, font))
  }

  fun resetEditorKit(styleSheet: StyleSheet?) {
    val editorKit = HTMLEditorKitBuilder.simple()
    if (styleSheet != null) {
      editorKit.styleSheet = styleSheet
    }
    // Assigning a new editor kit gives the pane a fresh empty document. The text is saved first
    // and then set again, so it is parsed once more under the new stylesheet.
    val oldText = this@SelectableTextPane.text
    this@SelectableTextPane.editorKit = editorKit
    this@SelectableTextPane.text = oldText
  }
}
