package com.android.studio.ml.suggestion.controls

import com.intellij.codeInsight.folding.CodeFoldingManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.FoldRegion
import com.intellij.openapi.editor.FoldingModel
import com.intellij.openapi.editor.ex.FoldingModelEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange

/** Represents a folded block of code in a specific editor. */
class CodeFolder(
  private val project: Project,
  private val editor: Editor,
  private val updateFoldsOnDispose: Boolean,
  private val foldingModel: FoldingModel,
  private val foldRegion: FoldRegion,
) : Disposable {
  override fun dispose() {
    // A disposed editor's folding model must not be touched, so nothing is removed.
    if (editor.isDisposed) return

    foldingModel.runBatchFoldingOperation { foldingModel.runBatchFoldingOperation { foldingModel.removeFoldRegion(foldRegion) } }

    // True only when create removed existing regions; a folding update lets the editor recompute
    // them.
    if (updateFoldsOnDispose) {
      CodeFoldingManager.getInstance(project).scheduleAsyncFoldingUpdate(editor)
    }
  }

  companion object {
    /**
     * Tries to fold [textRange] in the [editor] if [editor] supports code folding.
     *
     * Existing fold regions that match [textRange] exactly or partially overlap it are removed
     * first if the fold cannot be created otherwise.
     */
    fun create(project: Project, editor: Editor, textRange: TextRange): CodeFolder? =
      service<CodeFolderService>().create(project, editor, textRange)

    /**
     * Ensures that [textRange] is expanded in [editor] if there are collapsed fold regions in that
     * [editor] that contain it.
     */
    fun ensureExpanded(editor: Editor, textRange: TextRange) {
      val foldingModelEx = editor.foldingModel as? FoldingModelEx ?: return
      foldingModelEx.runBatchFoldingOperation {
        // Only collapsed regions that fully contain the range are expanded; partly overlapping
        // ones keep their state.
        foldingModelEx.getRegionsOverlappingWith(textRange.startOffset, textRange.endOffset).filter {
          !it.isExpanded && it.textRange.contains(textRange)
        }.forEach { it.isExpanded = true }
      }
    }
  }

  @Service class CodeFolderService {

    fun create(project: Project, editor: Editor, textRange: TextRange): CodeFolder? {
      // Empty ranges are rejected with IllegalArgumentException.
      require(textRange.length > 0)

      val foldingModelEx = editor.foldingModel as? FoldingModelEx ?: return null
      var foldRegion: FoldRegion? = null
      var updateFoldsOnDispose = false
      foldingModelEx.runBatchFoldingOperation {
        // With an empty placeholder and neverExpands, the folded code shows no text and cannot be
        // expanded.
        foldRegion =
          foldingModelEx.createFoldRegion(
            textRange.startOffset,
            textRange.endOffset,
            /* placeholder= */ "",
            /* group= */ null,
            /* neverExpands= */ true,
          )
        // A null region means the range conflicts with existing regions, such as one with the same
        // range or a partial overlap.
        if (foldRegion == null) {
          val foldRegionsToRemove =
            foldingModelEx.getRegionsOverlappingWith(textRange.startOffset, textRange.endOffset)
              .filter {
                // If the fold region matches our textRange exactly, just remove it.
                it.textRange == textRange ||
                  // If the fold region only partially overlaps our textRange (neither contains
                  // the other), remove it.
                  run {
                    // Example: a region at 10..30 and a range of 20..40 intersect at 20..30, equal
                    // to neither, so the region is removed; a region at 0..50 contains the range
                    // and is kept.
                    val intersection = it.textRange.intersection(textRange)
                    intersection != it.textRange && intersection != textRange
                  }
              }
          for (foldRegionToRemove in foldRegionsToRemove) {
            // Tells dispose to ask for the removed folds to be rebuilt.
            updateFoldsOnDispose = true
            foldingModelEx.removeFoldRegion(foldRegionToRemove)
          }

          // This second attempt can still yield null, and then create returns null.
          foldRegion =
            foldingModelEx.createFoldRegion(
              textRange.startOffset,
              textRange.endOffset,
              /* placeholder= */ "",
              /* group= */ null,
              /* neverExpands= */ true,
            )
        }
      }

      return foldRegion?.let { CodeFolder(project, editor, updateFoldsOnDispose, foldingModelEx, it) }
    }
  }
}
