package com.android.studio.ml.bot.action.transform

import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPsiElementPointer

/**
 * Represents a "transform" request from the user.
 *
 * A transform request might be a new request from the user to transform their code based on some
 * query and some selected code. The request might also be a "retry" request for a previous
 * request. Or the request might be a refinement request for a previous request where the initial
 * request is then used with some additional input from the user.
 */
sealed interface TransformRequest {
  /** The query from the user. */
  val query: String

  /** The file that the user is transforming. */
  val file: SmartPsiElementPointer<PsiFile>

  /** The range of the selected code. */
  val selectionRange: TextRange

  /**
   * An initial transform request.
   *
   * @param query User query.
   * @param selectedCode User code selection.
   * @param file The file that the user is transforming.
   * @param selectionRange The range of the selected code in the file.
   */
  data class Initial(
    override val query: String,
    val selectedCode: String,
    override val file: SmartPsiElementPointer<PsiFile>,
    override val selectionRange: TextRange,
  ) : TransformRequest

  /**
   * A request derived from refining an existing request.
   *
   * @param query User query.
   * @param priorPrompt Prompt prior to refinement, needed for history accumulation.
   * @param file The file that the user is transforming.
   * @param selectionRange The range of the selected code in the file.
   * @param diffEditor The editor to display the diff in.
   */
  data class Refine(
    override val query: String,
    val priorPrompt: Prompt,
    override val file: SmartPsiElementPointer<PsiFile>,
    override val selectionRange: TextRange,
    val diffEditor: FileEditor,
  ) : TransformRequest

  /** A refinement of a previous error response that can simply be regenerated after an error. */
  data class Regenerate(
    val original: TransformRequest,
    val diffEditor: FileEditor,
  ) : TransformRequest {
    /**
     * Each getter reads through to original on every access, so a Regenerate has no query, file or
     * range of its own, and nested Regenerates resolve to the innermost request. Members declared
     * in the class body are not part of the data class's equals, hashCode or toString. Two
     * Regenerates compare equal only when original and diffEditor are equal.
     */
    override val file get() = original.file
    override val query get() = original.query
    override val selectionRange get() = original.selectionRange
  }
}
