// Stand-in for the host's external annotator API: an annotator registered on `com.intellij.externalAnnotator` for a
// language gathers what it needs from the file under a read action, works it out in the background, and then tells the
// holder its annotations (a severity, a message, a range and the fixes offered there), which the host marks in the editor.
package com.intellij.lang.annotation

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

abstract class ExternalAnnotator<InitialInfoType, AnnotationResultType> {
  /** What [doAnnotate] needs, read from [file] in [editor]; [hasErrors] tells whether the file has syntax errors. */
  open fun collectInformation(file: PsiFile, editor: Editor, hasErrors: Boolean): InitialInfoType? = null

  /** The annotations' content, worked out off the read lock. */
  open fun doAnnotate(collectedInfo: InitialInfoType?): AnnotationResultType? = null

  /** Tells [holder] the annotations of [annotationResult]. */
  open fun apply(file: PsiFile, annotationResult: AnnotationResultType?, holder: AnnotationHolder) {}
}

/** How grave an annotation is. */
class HighlightSeverity(val name: String, val myVal: Int) {
  override fun toString() = name

  companion object {
    @JvmField val WEAK_WARNING = HighlightSeverity("WEAK WARNING", 200)
    @JvmField val WARNING = HighlightSeverity("WARNING", 300)
    @JvmField val ERROR = HighlightSeverity("ERROR", 400)
  }
}

/** Takes an annotator's annotations. */
interface AnnotationHolder {
  fun newAnnotation(severity: HighlightSeverity, message: String): AnnotationBuilder
}

/** One annotation being made; [create] makes it. */
interface AnnotationBuilder {
  fun range(range: TextRange): AnnotationBuilder

  fun newFix(fix: IntentionAction): FixBuilder

  fun create()

  /** A fix of the annotation; [registerFix] adds it. */
  interface FixBuilder {
    fun registerFix(): AnnotationBuilder
  }
}
