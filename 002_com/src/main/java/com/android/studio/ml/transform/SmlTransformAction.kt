package com.android.studio.ml.transform

import com.android.studio.ml.SmlTransformSample
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile

/**
 * The fix of a syntax error at [target]: the code of [context], which [contextRangeMarker] follows through later edits, is
 * replaced with the model's [transform]. It is offered while that code is still as it was sent.
 */
class SmlTransformAction(
  val target: TextRange,
  private val context: String,
  val transform: SmlTransformSample,
  private val contextRangeMarker: RangeMarker,
) : IntentionAction {
  override fun getText(): String = "Replace with Gemini's fix: ${transform.suggestedCode.trim().lines().first()}"

  override fun getFamilyName(): String = "Gemini fixes"

  override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean =
    contextRangeMarker.isValid && contextRangeMarker.textRange.substring(contextRangeMarker.document.text) == context

  override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
    contextRangeMarker.document.replaceString(contextRangeMarker.startOffset, contextRangeMarker.endOffset, transform.suggestedCode)
    PsiDocumentManager.getInstance(project).commitDocument(contextRangeMarker.document)
  }
}
