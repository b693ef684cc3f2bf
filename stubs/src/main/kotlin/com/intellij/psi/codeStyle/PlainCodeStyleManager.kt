// Stand-in for the host's code style manager: reformatting runs the formatter registered for the file's language, after the
// pre-format processors; other files' lines are re-indented by the nesting of their brackets, doc comment lines one space further.
package com.intellij.psi.codeStyle

import com.intellij.formatting.FormattingModelBuilder
import com.intellij.lang.ASTNode
import com.intellij.lang.LanguageExtensionPoint
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.source.codeStyle.PreFormatProcessor
import com.intellij.util.ThrowableRunnable

class PlainCodeStyleManager(private val project: Project) : CodeStyleManager() {
  override fun getProject() = project

  /** Gives each line starting in [startOffset]..[endOffset] four spaces per bracket open before it, one less if it starts by closing one. */
  override fun reformatRange(element: PsiElement, startOffset: Int, endOffset: Int): PsiElement {
    val file = element.containingFile
    val documents = PsiDocumentManager.getInstance(project)
    val document = file.viewProvider.document ?: return element
    LanguageExtensionPoint.forLanguage<FormattingModelBuilder>(FormattingModelBuilder.EP_NAME, file.language).firstOrNull()?.let { builder ->
      // A language with a formatter of its own: the pre-format processors, then the formatter's model.
      documents.commitDocument(document)
      var range = TextRange(startOffset, endOffset)
      for (processor in ApplicationManager.getApplication().extensionArea.getExtensionPoint<PreFormatProcessor>(PreFormatProcessor.EP_NAME).extensionList) {
        range = processor.process(file.node, range)
        documents.commitDocument(document)
      }
      // Only the model's commitChanges runs here, with default settings rather than the project's;
      // the host's formatter first lays out the model's blocks and writes the whitespace they call
      // for.
      builder.createModel(file, CodeStyleSettings()).commitChanges()
      documents.commitDocument(document)
      return file
    }
    val text = document.immutableCharSequence
    val first = document.getLineNumber(startOffset)
    val last = document.getLineNumber(endOffset.coerceAtMost(text.length))
    var depth = text.subSequence(0, document.getLineStartOffset(first)).sumOf { depthOf(it) }
    val lines = (first..last).map { text.subSequence(document.getLineStartOffset(it), document.getLineEndOffset(it)).toString() }
    val indented = lines.joinToString("\n") { line ->
      val body = line.trimStart()
      val own = if (body.firstOrNull()?.let { it in ")]}" } == true) 1 else 0
      (if (body.isEmpty()) "" else "    ".repeat((depth - own).coerceAtLeast(0)) + (if (body.startsWith("*")) " " else "") + body).also { depth += body.sumOf { depthOf(it) } }
    }
    document.replaceString(document.getLineStartOffset(first), document.getLineEndOffset(last), indented)
    documents.commitDocument(document)
    return file
  }

  private fun depthOf(c: Char) = when (c) { '{', '(', '[' -> 1; '}', ')', ']' -> -1; else -> 0 }

  /**
   * The whitespace-only flag is ignored here; the host's manager honours it.
   */
  override fun reformatRange(element: PsiElement, startOffset: Int, endOffset: Int, canChangeWhiteSpacesOnly: Boolean) = reformatRange(element, startOffset, endOffset)
  override fun reformat(element: PsiElement) = reformatRange(element, element.textRange.startOffset, element.textRange.endOffset)
  override fun reformat(element: PsiElement, canChangeWhiteSpacesOnly: Boolean) = reformat(element)
  override fun reformatText(file: PsiFile, startOffset: Int, endOffset: Int) { reformatRange(file, startOffset, endOffset) }
  override fun reformatText(file: PsiFile, ranges: Collection<TextRange>) = ranges.sortedByDescending { it.startOffset }.forEach { reformatText(file, it.startOffset, it.endOffset) }
  private fun unsupported(): Nothing = throw UnsupportedOperationException()
  /**
   * These indent queries and adjustments throw here, where the host's manager works out the indent
   * from the language's formatter.
   */
  override fun adjustLineIndent(file: PsiFile, rangeToAdjust: TextRange) = unsupported()
  override fun adjustLineIndent(file: PsiFile, offset: Int): Int = unsupported()
  override fun adjustLineIndent(document: Document, offset: Int): Int = unsupported()
  override fun isLineToBeIndented(file: PsiFile, offset: Int): Boolean = unsupported()
  override fun getLineIndent(file: PsiFile, offset: Int): String = unsupported()
  override fun getLineIndent(document: Document, offset: Int): String = unsupported()
  override fun getIndent(text: String, fileType: FileType): Indent = unsupported()
  override fun fillIndent(indent: Indent, fileType: FileType): String = unsupported()
  override fun zeroIndent(): Indent = unsupported()
  override fun reformatNewlyAddedElement(block: ASTNode, addedElement: ASTNode) = unsupported()
  override fun isSequentialProcessingAllowed() = false
  /**
   * The action runs directly here; the host's manager also holds back formatting while it runs.
   */
  override fun performActionWithFormatterDisabled(r: Runnable) = r.run()
  override fun <T : Throwable> performActionWithFormatterDisabled(r: ThrowableRunnable<T>) = r.run()
  override fun <T> performActionWithFormatterDisabled(r: Computable<T>): T = r.compute()
}
