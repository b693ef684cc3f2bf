package com.android.studio.ml.bot

import com.android.studio.ml.bot.parse.isValidJavaIdentifier
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.JavaTokenType
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiMember
import com.intellij.psi.PsiMethod
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.intellij.psi.xml.XmlTag
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtConstructor
import org.jetbrains.kotlin.psi.KtFunction
import org.jetbrains.kotlin.psi.KtFunctionLiteral
import org.jetbrains.kotlin.psi.KtScriptInitializer

/**
 * The file-annotation pattern has no anchor and removes every match. The other three start with ^
 * and, without multiline mode, match only at the start of the text, so they must run in this order
 * to peel successive headers.
 */
private val RE_FILE_ANNOTATION = Regex("@file:\\w+\\(\"\\w+\"\\)\\n")
private val RE_COPYRIGHT = Regex("^\\s*/\\*\\n(\\s\\*[^/].*\\n)*\\s\\*/\\n*")
private val RE_PACKAGE = Regex("^\\s*package \\w+(\\.\\w+)*;?\\n*")
private val RE_IMPORTS = Regex("^\\s*(import( static)? \\w+(\\.[\\w*]+)+;?\\n)+\\n*")

object CodeSelectionExtractor {

  @NlsSafe
  fun getApplicableCodeFrom(editor: Editor): String? {
    val selectedText = getSelectedTextOrNull(editor)

    if (selectedText.isNullOrBlank()) return extractSurroundingBlock(editor)

    // When the token under the caret is that same identifier and names a class or function, the
    // whole declaration is returned instead of the bare name.
    if (selectedText.isValidJavaIdentifier()) {
      val element = getCurrentElement(editor)
      if (element?.text == selectedText && element is LeafPsiElement &&
        (element.elementType == KtTokens.IDENTIFIER || element.elementType ==
          JavaTokenType.IDENTIFIER)
      ) {
        val parent = element.parent

        if (parent is KtClassOrObject || parent is KtFunction || parent is PsiClass || parent is
          PsiMethod) {
          return removeIndentFrom(parent.text)
        }
      }
    }

    return selectedText
      .replace(RE_FILE_ANNOTATION, "")
      .replace(RE_COPYRIGHT, "")
      .replace(RE_PACKAGE, "")
      .replace(RE_IMPORTS, "")
  }

  @NlsSafe
  fun getSelectedTextOrNull(editor: Editor): String? {
    // Passing true checks the selections of all carets, and the joined multi-caret text is only
    // trimmed, since de-indenting mixed fragments would be meaningless.
    if (!editor.selectionModel.hasSelection(true)) {
      return null
    }
    val isMultiCaret = editor.caretModel.caretCount > 1

    return editor
      .selectionModel
      .getSelectedText(true)
      ?.let { if (isMultiCaret) it.trim() else removeIndentFrom(it) }
  }

  fun getSelectionRange(editor: Editor): TextRange {
    // Unlike above, this checks only the primary caret's selection; with none it returns the empty
    // range at offset 0.
    if (!editor.selectionModel.hasSelection())
      return TextRange.EMPTY_RANGE
    return TextRange(editor.selectionModel.selectionStart, editor.selectionModel.selectionEnd)
  }

  fun extractSurroundingPsiElement(editor: Editor): PsiElement? {
    var blockElement: PsiElement? = getCurrentElement(editor) ?: return null

    // Walks up to the nearest enclosing declaration; function literals and constructors are skipped.
    loop@ while (blockElement != null) {
      when (blockElement) {
        is KtFunctionLiteral -> {}
        is KtFunction -> if (blockElement !is KtConstructor<*>) break@loop
        is KtClassOrObject,
        is PsiMember,
        is XmlTag,
        is KtScriptInitializer,
        is PsiFile -> break@loop
      }
      blockElement = blockElement.parent
    }

    return blockElement
  }

  @NlsSafe
  private fun extractSurroundingBlock(editor: Editor): String? {
    val blockElement = extractSurroundingPsiElement(editor)

    return blockElement?.text?.let { removeIndentFrom(it) }
  }

  fun getCurrentElement(editor: Editor): PsiElement? {
    val project: Project = editor.project ?: return null
    val editorFile: VirtualFile? = getEditorFile(editor)
    val file: PsiFile = editorFile?.let { PsiManager.getInstance(project).findFile(it) } ?: return null
    // Falls back to the whole file when no leaf sits at the caret, for example at the very end of
    // the file.
    return file.findElementAt(editor.caretModel.offset) ?: file
  }

  // Strips the common indentation of the following lines when the first line is not indented.
  fun removeIndentFrom(code: String): String {
    val lines: List<String> = code.lines()
    // A single line has no indentation structure to preserve, so it is just trimmed.
    if (lines.size <= 1) {
      return code.trim()
    }

    val first = lines.first()
    // A blank or indented first line means the block is uniformly indented, which trimIndent
    // handles.
    if (first.isBlank() || first.indentWidth() > 0) {
      return code.trimIndent()
    }

    // The first line was cut from its indentation, so only the following non-blank lines set the
    // margin: "fun f() {\n    x\n  }" gives 2 and becomes "fun f() {\n  x\n}".
    val rest = lines.drop(1).filterNot { it.isBlank() }
    val minIndent = rest.minOfOrNull { it.indentWidth() } ?: 0
    if (minIndent == 0) {
      return code.trim()
    }

    return buildString {
      append(first).append('\n')
      // mid counts the lines after the first; the middle ones get newlines and blank ones become
      // empty, while the last is appended without a trailing newline.
      val mid = lines.size - 1
      if (mid > 1) {
        lines
          .drop(1)
          .take(mid - 1)
          .map { if (!it.isBlank()) it.drop(minIndent).trimEnd() else "" }
          .forEach { append(it).append('\n') }
      }
      if (mid > 0) {
        append(lines.drop(1).last().drop(minIndent).trimEnd())
      }
    }
  }

  private fun getEditorFile(editor: Editor): VirtualFile? =
    FileDocumentManager.getInstance().getFile(editor.document)

  // An all-whitespace line counts its full length as indent.
  private fun String.indentWidth() = indexOfFirst { !it.isWhitespace() }.takeIf { it != -1 } ?: length
}
