// Stand-in for the host's intention action: a change offered at a place in the editor (the host lists the fixes of the
// annotations at the caret on Alt+Enter), run in a write command when it starts in a write action.
package com.intellij.codeInsight.intention;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public interface IntentionAction {
  /** The offer as the user reads it. */
  String getText();

  String getFamilyName();

  boolean isAvailable(Project project, Editor editor, PsiFile file);

  void invoke(Project project, Editor editor, PsiFile file);

  default boolean startInWriteAction() { return true; }
}
