// Stand-in for the host's intention action: a change offered at a place in the editor (the host lists the fixes of the
// annotations at the caret on Alt+Enter), run in a write command when it starts in a write action.
package com.intellij.codeInsight.intention

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

interface IntentionAction {
  /** The offer as the user reads it. */
  val text: String

  val familyName: String

  fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean

  fun invoke(project: Project, editor: Editor?, file: PsiFile?)

  fun startInWriteAction(): Boolean = true
}
