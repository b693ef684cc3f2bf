/*
 * Turns a code completion suggestion into inline completion elements for the editor. When the
 * syntax highlighting flag is on, the suggestion is placed between the request's prefix and suffix
 * and run through the file type's editor highlighter. It is then split into one element per token,
 * each clipped to the suggestion. Otherwise, or if the tokens leave a gap, the whole suggestion
 * becomes a single element in the default inline color.
 */
package com.android.studio.ml.completion

import com.android.studio.ml.SmlCodeCompletionRequest
import com.android.studio.ml.bot.StudioBotFlags
import com.intellij.codeInsight.inline.completion.InlineCompletionFontUtils
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionColorTextElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionTextElement
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.highlighter.EditorHighlighterFactory
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.psi.PsiFile
import java.awt.Color
import java.awt.Font

internal fun String.toInlineCompletionElements(
  smlCompletionRequest: SmlCodeCompletionRequest,
  psiFile: PsiFile,
): List<InlineCompletionElement> {
  val completionElementsWithHighlighting =
    if (StudioBotFlags.isCompletionSyntaxHighlightingEnabled())
      toInlineCompletionElementsWithHighlighting(smlCompletionRequest, psiFile)
    else null

  return completionElementsWithHighlighting
    ?: listOf(InlineCompletionColorTextElement(this, InlineCompletionFontUtils::color))
}

/**
 * Adds syntax highlighting to the completion string as inline completion elements.
 *
 * @return modified completion; null in case of failure.
 */
private fun String.toInlineCompletionElementsWithHighlighting(
  smlCompletionRequest: SmlCodeCompletionRequest,
  psiFile: PsiFile,
): List<InlineCompletionElement>? {
  // The suggestion is highlighted inside its surrounding text, so tokens are classified in the
  // context the prefix opens.
  val fullContent = smlCompletionRequest.prefix + this + smlCompletionRequest.suffix

  val editorHighlighter =
    EditorHighlighterFactory.getInstance().createEditorHighlighter(psiFile.project, psiFile.fileType)
  editorHighlighter.setText(fullContent)

  val completionLength = this.length
  val startOffset = smlCompletionRequest.prefix.length
  val endOffset = startOffset + completionLength
  // Starts at the token that contains the end of the prefix, which may begin before the
  // suggestion; its start is then clipped to 0.
  val iterator = editorHighlighter.createIterator(smlCompletionRequest.prefix.length)

  // Offset within the suggestion up to which elements have been emitted; each next token must
  // start exactly here.
  var lastEndOffset = 0
  val completionElements = mutableListOf<InlineCompletionElement>()

  while (!iterator.atEnd() && iterator.start < endOffset) {
    // Example: prefix length 10, first token 8..14 gives relative range 0..4; if the next token
    // starts at 15, its relative start 5 differs from 4, and the result is null.
    if (lastEndOffset != (iterator.start - startOffset).coerceAtLeast(0)) {
      Logger.getInstance(List::class.java).warn("Found missing range in highlighting." )
      return null
    }

    // Token offsets are made relative to the suggestion and clipped to it, so a token running into
    // the suffix ends at the suggestion's end.
    val partial =
      this.substring(
        (iterator.start - startOffset).coerceAtLeast(0),
        (iterator.end - startOffset).coerceAtMost(completionLength)
      )
    lastEndOffset = (iterator.end - startOffset).coerceAtMost(completionLength)

    val textAttributes: TextAttributes = iterator.textAttributes
    completionElements.add(InlineCompletionTextElement(partial) {
        // Render the suggestion semi-transparent and in italics
        val foregroundColor = textAttributes.foregroundColor?.let {
            Color(it.red, it.green, it.blue, 128)
        } ?: InlineCompletionFontUtils.color(it)
        // Works on a clone so the attributes object returned by the iterator is left unchanged.
        val transparentTextAttributes = textAttributes.clone().apply {
            fontType = Font.ITALIC
            setForegroundColor(foregroundColor)
        }
        transparentTextAttributes
    })
    iterator.advance()
  }

  return completionElements
}
