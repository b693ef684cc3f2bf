/*
 * Picks the XML code a chat action works on: a non-blank editor selection if there is one,
 * otherwise the text of the nearest enclosing XML tag, or of the whole file, with its indentation
 * removed.
 */
package com.android.studio.ml.bot.action

import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.xml.XmlTag

class XmlCodeSelectionExtractor : CodeSelectionExtractor {

  override val languages = listOf(MimeType.XML)

  override fun getApplicableCodeFrom(editor: Editor): String? {
    val selectedText = CodeSelectionUtils.getSelectedTextOrNull(editor)
    return selectedText?.takeIf { it.isNotBlank() }
      ?: extractSurroundingPsiElement(editor)?.text?.let { CodeSelectionUtils.removeIndentFrom(it) }
  }

  override fun extractSurroundingPsiElement(editor: Editor): PsiElement? =
    CodeSelectionUtils.getCurrentElement(editor)?.let { element ->
      var target: PsiElement? = element
      // Climbs parents until the first XmlTag or PsiFile; it yields null if the top is reached
      // without finding either.
      while (target != null && target !is XmlTag && target !is PsiFile) target = target.parent
      target
    }
}
