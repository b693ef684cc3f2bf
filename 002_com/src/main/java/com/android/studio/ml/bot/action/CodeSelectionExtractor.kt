package com.android.studio.ml.bot.action

import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiElement

/** The code in an editor that an action on it works on, for the files of [languages]. */
interface CodeSelectionExtractor {
  val languages: List<MimeType>

  /** The selected code, else the block around the caret. */
  fun getApplicableCodeFrom(editor: Editor): String?

  fun extractSurroundingPsiElement(editor: Editor): PsiElement?

  companion object {
    val EP_NAME = ExtensionPointName.create<CodeSelectionExtractor>("com.android.sml.codeSelectionExtractor")

    /** The registered extractor for [mimeType], else the default one. */
    fun getInstance(mimeType: MimeType): CodeSelectionExtractor =
      EP_NAME.extensionList.firstOrNull { mimeType in it.languages } ?: DefaultCodeSelectionExtractor
  }
}

/** For code: declarations around the caret, as [CodeSelectionUtils] finds them. */
object DefaultCodeSelectionExtractor : CodeSelectionExtractor {
  override val languages = emptyList<MimeType>()
  override fun getApplicableCodeFrom(editor: Editor) = CodeSelectionUtils.getApplicableCodeFrom(editor)
  override fun extractSurroundingPsiElement(editor: Editor) = CodeSelectionUtils.extractSurroundingPsiElement(editor)
}

typealias CodeSelectionUtils = com.android.studio.ml.bot.CodeSelectionExtractor
