// Stand-in for the host's editor settings: what an editor shows beside its text, and whether long lines wrap.
package com.intellij.openapi.editor

open class EditorSettings {
  var isLineNumbersShown = true
  var isLineMarkerAreaShown = true
  var isFoldingOutlineShown = true
  var additionalColumnsCount = 0
  var additionalLinesCount = 0
  var isRightMarginShown = true
  var isCaretRowShown = true
  open var isUseSoftWraps = false
  var isPaintSoftWraps = true
}
