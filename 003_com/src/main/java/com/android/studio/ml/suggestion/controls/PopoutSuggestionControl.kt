package com.android.studio.ml.suggestion.controls

import androidx.compose.foundation.layout.Column
import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.android.studio.ml.suggestion.controls.viewmodel.CodeDisplayRow
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.ui.awt.RelativePoint
import java.awt.Point
import javax.swing.JComponent

/**
 * A change shown in a balloon below the text it changes: the rows of the view model, and a 'Tab'
 * hint. The balloon sits below the offset that [ViewModel.displayOffsetSupplier] gives at each
 * layout, so it follows edits.
 */
internal class PopoutSuggestionControl(
  private val viewModel: ViewModel,
  project: Project,
  editor: Editor,
  chunks: List<AnchoredDiffChunk>,
) : BalloonBasedControl(project, editor, chunks.map { it.rangeMarker }) {

  class ViewModel(val rows: List<CodeDisplayRow>, val displayOffsetSupplier: () -> Int)

  override fun createBalloonContent(): JComponent = createNaturalSizeComposePanel {
    Column {
      viewModel.rows.forEach { CodeDisplayRowContent(editor, it) }
      TabToCompleteHint(androidx.compose.ui.unit.Dp(editor.lineHeight.toFloat()))
    }
  }

  override fun calculateBalloonPosition(content: JComponent): RelativePoint {
    val point = editor.offsetToXY(viewModel.displayOffsetSupplier())
    return RelativePoint(editor.contentComponent, Point(point.x, point.y + editor.lineHeight))
  }
}
