/*
 * Holds the prompt and TransformRequest of an earlier transform, a smart pointer to the file, a
 * text range in it, and a regeneration flag, as one immutable value.
 */
package com.android.studio.ml.bot.diff

import com.android.studio.ml.bot.action.transform.TransformRequest
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPsiElementPointer

data class RefineInfo(
  val priorPrompt: Prompt,
  val priorRequest: TransformRequest,
  val file: SmartPsiElementPointer<PsiFile>,
  val selectionRange: TextRange,
  val isRegeneration: Boolean,
)
