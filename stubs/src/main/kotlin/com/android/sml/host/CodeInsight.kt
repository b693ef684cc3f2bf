// The host editor's code insight for registered languages: the syntax highlighter's colours drawn over the text,
// Ctrl+Space lists the completion contributors' variants (Enter or a click inserts one, Escape closes the list), and
// Ctrl+Alt+L reformats the file through the code style manager.
package com.android.sml.host

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.lang.LanguageExtensionPoint
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.extensions.ExtensionPoint
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.codeStyle.CodeStyleManager
import java.awt.Color
import java.awt.Graphics
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.AbstractAction
import javax.swing.JList
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.KeyStroke

/**
 * Adds highlighting, completion and reformatting to a plain text area that shows a document. The
 * constructor binds the two keys in the area's input and action maps. `paint`, given the area's
 * graphics, reuses the lexer's coloured spans until the document's stamp changes or the area's
 * text no longer matches the document. Completion and reformatting both commit the document to its
 * PSI file first. A chosen variant replaces, inside a write command, the run of letters, digits
 * and underscores before the caret. `registerPoints` declares the language extension points on the
 * application's extension area.
 */
class EditorInsight(private val area: JTextArea, private val document: Document, private val file: VirtualFile,
                    private val project: Project, private val editor: Editor) {
  private var stamp = -1L
  private var colours = emptyList<Triple<Int, Int, Color>>()
  /** The file's highlighter, asked for once rather than on every change of the text. */
  private val highlighter by lazy { SyntaxHighlighterFactory.getSyntaxHighlighter(file.fileType, project, file) }

  init {
    bind(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, KeyEvent.CTRL_DOWN_MASK), "host.complete") { complete() }
    bind(KeyStroke.getKeyStroke(KeyEvent.VK_L, KeyEvent.CTRL_DOWN_MASK or KeyEvent.ALT_DOWN_MASK), "host.reformat") { reformat() }
  }

  private fun bind(key: KeyStroke, name: String, f: () -> Unit) {
    area.inputMap.put(key, name)
    area.actionMap.put(name, object : AbstractAction() { override fun actionPerformed(e: ActionEvent) = safe(name) { f() } })
  }

  /** Each token's text again in its colour, over the plain text the area drew. */
  fun paint(g: Graphics) {
    if (stamp != document.modificationStamp || area.text != document.text) {
      stamp = document.modificationStamp
      colours = tokens(area.text)
    }
    val metrics = area.getFontMetrics(area.font)
    g.font = area.font
    for ((start, end, colour) in colours) {
      var offset = start
      for (part in area.text.substring(start, end).split('\n')) {
        val at = area.modelToView2D(offset)?.bounds ?: break
        val inSelection = offset >= area.selectionStart && offset < area.selectionEnd
        g.color = if (inSelection) area.selectionColor else area.background
        g.fillRect(at.x, at.y, metrics.stringWidth(part), at.height)
        g.color = colour
        g.drawString(part, at.x, at.y + metrics.ascent)
        offset += part.length + 1
      }
    }
  }

  private fun tokens(text: String): List<Triple<Int, Int, Color>> {
    val highlighter = highlighter ?: return emptyList()
    val scheme = EditorColorsManager.getInstance().globalScheme
    val lexer = highlighter.highlightingLexer.apply { start(text, 0, text.length, 0) }
    val found = mutableListOf<Triple<Int, Int, Color>>()
    while (lexer.tokenType != null) {
      highlighter.getTokenHighlights(lexer.tokenType!!).firstNotNullOfOrNull { scheme.getAttributes(it)?.foregroundColor }
        ?.let { found += Triple(lexer.tokenStart, lexer.tokenEnd, it) }
      lexer.advance()
    }
    return found
  }

  /** The registered contributors' variants for the word before the caret. */
  fun variants(): List<String> {
    val language = (file.fileType as? LanguageFileType)?.language ?: return emptyList()
    val documents = PsiDocumentManager.getInstance(project)
    documents.commitDocument(document)
    val psi = documents.getPsiFile(document) ?: return emptyList()
    val offset = editor.caretModel.offset
    val result = CompletionResultSet(document.charsSequence.substring(wordStart(offset), offset))
    val position = psi.findElementAt(maxOf(0, offset - 1)) ?: psi
    for (contributor in LanguageExtensionPoint.forLanguage<CompletionContributor>(CompletionContributor.EP_NAME, language))
      contributor.fillCompletionVariants(CompletionParameters(position, psi, editor, offset), result)
    return result.variants.toList()
  }

  /** Where the word that ends at [offset] starts. */
  private fun wordStart(offset: Int): Int {
    val text = document.charsSequence
    var start = offset
    while (start > 0 && (text[start - 1].isLetterOrDigit() || text[start - 1] == '_')) start--
    return start
  }

  private fun complete() {
    val variants = variants().ifEmpty { return }
    val list = JList(variants.toTypedArray()).apply { selectedIndex = 0; visibleRowCount = minOf(10, variants.size) }
    val popup = JPopupMenu().apply { add(JScrollPane(list)); isFocusable = true }
    fun choose() {
      popup.isVisible = false
      val offset = editor.caretModel.offset
      val prefix = wordStart(offset)
      val chosen = list.selectedValue
      WriteCommandAction.runWriteCommandAction(project) { document.replaceString(prefix, offset, chosen) }
      // After the text area has taken the document's text.
      javax.swing.SwingUtilities.invokeLater { area.caretPosition = minOf(prefix + chosen.length, area.document.length) }
      area.requestFocusInWindow()
    }
    list.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "choose")
    list.actionMap.put("choose", object : AbstractAction() { override fun actionPerformed(e: ActionEvent) = choose() })
    list.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close")
    list.actionMap.put("close", object : AbstractAction() { override fun actionPerformed(e: ActionEvent) { popup.isVisible = false } })
    list.addMouseListener(object : MouseAdapter() { override fun mouseClicked(e: MouseEvent) = choose() })
    val at = area.modelToView2D(area.caretPosition)?.bounds ?: return
    popup.show(area, at.x, at.y + at.height)
    list.requestFocusInWindow()
  }

  private fun reformat() {
    val documents = PsiDocumentManager.getInstance(project)
    documents.commitDocument(document)
    val psi = documents.getPsiFile(document) ?: return
    WriteCommandAction.runWriteCommandAction(project) { CodeStyleManager.getInstance(project).reformatText(psi, 0, document.textLength) }
  }

  companion object {
    /** The points of the host's language support that a descriptor registers on. */
    fun registerPoints() {
      val area = ApplicationManager.getApplication().extensionArea as ExtensionsAreaImpl
      for (name in listOf(CompletionContributor.EP_NAME, SyntaxHighlighterFactory.EP_NAME, com.intellij.formatting.FormattingModelBuilder.EP_NAME))
        area.registerExtensionPoint(name, LanguageExtensionPoint::class.java.name, ExtensionPoint.Kind.BEAN_CLASS, true)
      for ((name, type) in listOf(
        com.intellij.psi.impl.source.codeStyle.PreFormatProcessor.EP_NAME to com.intellij.psi.impl.source.codeStyle.PreFormatProcessor::class.java,
        com.intellij.psi.search.searches.ReferencesSearch.EP_NAME to com.intellij.util.QueryExecutor::class.java,
        com.intellij.conversion.ConverterProvider.EP_NAME to com.intellij.conversion.ConverterProvider::class.java,
        com.jetbrains.cidr.lang.workspace.OCLanguageKindCalculatorHelper.EP_NAME to com.jetbrains.cidr.lang.workspace.OCLanguageKindCalculatorHelper::class.java,
      )) area.registerExtensionPoint(name, type.name, ExtensionPoint.Kind.INTERFACE, true)
    }
  }
}
