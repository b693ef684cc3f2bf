/*
 * JniLocalQuickFix is the base for JNI quick fixes. applyFix runs the subclass's apply and logs a
 * JNI inspection event with this fix's inspection type only when apply reports a change.
 * replaceAtHighlighted swaps the problem's highlighted text for new text inside an undoable write
 * command, then commits the document.
 */
package com.android.tools.ndk.jni.inspections

import com.android.tools.analytics.UsageTracker
import com.google.wireless.android.sdk.stats.AndroidStudioEvent
import com.google.wireless.android.sdk.stats.JniInspectionEvent
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager

/** A fix of a JNI inspection; each fix that changes the code is logged with its inspection's type. */
abstract class JniLocalQuickFix(private val inspectionType: JniInspectionEvent.JniInspectionType) : LocalQuickFix {
  /** Changes the code; false when nothing could be changed. */
  abstract fun apply(project: Project, descriptor: ProblemDescriptor): Boolean

  override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
    // A fix that returns false, having changed nothing, is not logged.
    if (apply(project, descriptor)) {
      UsageTracker.log(AndroidStudioEvent.newBuilder()
                         .setKind(AndroidStudioEvent.EventKind.JNI_INSPECTION_EVENT)
                         .setJniInspectionEvent(JniInspectionEvent.newBuilder().setType(inspectionType)))
    }
  }

  /** Replaces the problem's highlighted text with [text]. */
  protected fun replaceAtHighlighted(descriptor: ProblemDescriptor, text: String): Boolean {
    // Returns false with no edit when the descriptor has no element or its file has no document.
    val element = descriptor.psiElement ?: return false
    val documents = PsiDocumentManager.getInstance(element.project)
    val document = FileDocumentManager.getInstance().getDocument(element.containingFile.viewProvider.virtualFile) ?: return false
    // The range in the descriptor is relative to the element, so it is shifted by the element's
    // start. A range 4..9 in an element starting at 100 becomes 104..109. With no range, the whole
    // element is replaced.
    val range = descriptor.textRangeInElement?.shiftRight(element.textRange.startOffset) ?: element.textRange
    WriteCommandAction.runWriteCommandAction(element.project) {
      document.replaceString(range.startOffset, range.endOffset, text)
      // The commit makes the PSI match the edited document.
      documents.commitDocument(document)
    }
    return true
  }
}
