// Stand-in for the host's FoldingModelEx: creating fold regions and finding those over a range.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.FoldRegion
import com.intellij.openapi.editor.FoldingGroup
import com.intellij.openapi.editor.FoldingModel

interface FoldingModelEx : FoldingModel {
  fun createFoldRegion(startOffset: Int, endOffset: Int, placeholder: String, group: FoldingGroup?, neverExpands: Boolean): FoldRegion?
  fun getRegionsOverlappingWith(startOffset: Int, endOffset: Int): List<FoldRegion>
}
