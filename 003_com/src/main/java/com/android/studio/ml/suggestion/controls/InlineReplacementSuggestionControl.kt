/*
 * Shows a code-change suggestion inline in an IntelliJ editor as Compose-rendered component
 * inlays. The companion's create checks that the editor shows the chunk's document and that an
 * inline inlay alignment exists, then builds the control around the chunk's single range marker.
 * show takes the hidden text range from doFold and puts the diff inlay at its end offset. If that
 * offset is not the end of the chunk's first line, show adds a separate 'Tab to complete' inlay at
 * the line end. Each inlay is registered with Disposer under the control, so disposing the control
 * removes the inlays too.
 */
package com.android.studio.ml.suggestion.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.android.studio.ml.suggestion.controls.viewmodel.CodeDisplaySnippet
import com.android.studio.ml.suggestion.controls.viewmodel.DiffStyle
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.editor.ComponentInlayAlignment
import com.intellij.openapi.editor.ComponentInlayAlignmentCompat
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.InlayProperties
import com.intellij.openapi.editor.addComponentInlay
import com.intellij.openapi.editor.colors.EditorColorsUtil
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer

import javax.swing.JComponent

import org.jetbrains.jewel.bridge.toComposeColor

/**
 * The constructor is private, so instances come only from create, which has already checked the
 * document and resolved the alignment.
 */
internal class InlineReplacementSuggestionControl
/**
 * Only the chunk's range marker reaches the base class, as a one-element list; the rest of the
 * chunk is not kept.
 */
private constructor(
  project: Project,
  editor: Editor,
  private val snippets: List<CodeDisplaySnippet>,
  anchoredDiffChunk: AnchoredDiffChunk,
  private val componentInlayAlignment: ComponentInlayAlignment,
) :
  EditorSuggestionControlBase(
    project,
    editor,
    listOf(anchoredDiffChunk.rangeMarker),
  ) {

  override fun show(): Boolean {
    val hiddenTextRanges = doFold()

    // A null result from doFold means nothing can be shown, so the control disposes itself and
    // reports failure.
    if (hiddenTextRanges == null) {
      Disposer.dispose(this)
      return false
    }
    // Exactly one range is expected because the constructor passes exactly one range marker to the
    // base class.
    if (hiddenTextRanges.size != 1) {
      throw IllegalStateException(
        "Should have exactly one AnchoredDiffChunk associated with InlineReplacementSuggestionControl!"
      )
    }

    // If the chunk ends at offset 120 and its first line also ends at 120, the hint is drawn
    // inside the diff inlay. If the chunk ends at 95 on that line, the hint becomes a second inlay
    // at 120.
    val diffChunkEndOffset = hiddenTextRanges.single().endOffset
    val tabToInsertOffset: Int = getTabToInsertOffset()
    val includeTabToCompleteInDiff = diffChunkEndOffset == tabToInsertOffset

    // showWhenFolded(true) keeps the inlay visible even though the text at its offset is hidden.
    val diffProperties = InlayProperties().showWhenFolded(true)
    val diffInlay =
      editor.addComponentInlay(
        diffChunkEndOffset,
        diffProperties,
        createDiffComponent(editor, snippets, includeTabToCompleteInDiff),
        componentInlayAlignment,
      )
    // If the inlay cannot be created, the control is disposed, which also releases whatever doFold
    // set up under it.
    if (diffInlay == null) {
      Disposer.dispose(this)
      return false
    }
    // Registering under this ties the inlay's lifetime to the control's disposal.
    Disposer.register(this, diffInlay)

    if (!includeTabToCompleteInDiff) {
      val tabToCompleteProperties = InlayProperties().showWhenFolded(true)
      val tabToCompleteInlay =
        editor.addComponentInlay(
          tabToInsertOffset,
          tabToCompleteProperties,
          createTabToCompleteComponent(editor),
          componentInlayAlignment,
        )
      // A null hint inlay is skipped, and show still returns true because the diff itself is
      // already visible.
      tabToCompleteInlay?.let { Disposer.register(this, it) }
    }

    return true
  }

  /** Returns the offset where to insert a 'press tab to complete' element in the editor */
  private fun getTabToInsertOffset(): Int {
    val rangeMarker = rangeMarkers.single()
    val document = rangeMarker.document
    // The line is taken from the start offset, so for a chunk spanning several lines the hint goes
    // at the end of its first line.
    val lineNumber = document.getLineNumber(rangeMarker.textRange.startOffset)
    return document.getLineEndOffset(lineNumber)
  }

  companion object {
    private val borderWidth = 1.dp
    private val roundedCornerBorderShape = RoundedCornerShape(6.dp)

    /**
     * These keys are read only through their defaultAttributes in backgroundColor, not through the
     * editor's current scheme.
     */
    private val oldTextAttributesKey: TextAttributesKey =
      TextAttributesKey.createTextAttributesKey("DIFF_CONFLICT")

    private val newTextAttributesKey: TextAttributesKey =
      TextAttributesKey.createTextAttributesKey("DIFF_INSERTED")

    internal fun create(
      snippets: List<CodeDisplaySnippet>,
      anchoredChunk: AnchoredDiffChunk,
      project: Project,
      editor: Editor,
    ): EditorSuggestionControl? {

      // The editor must show the document the chunk is anchored in.
      require(editor.document == anchoredChunk.rangeMarker.document)

      // When the platform offers no inline alignment, create returns null and no control is built.
      val componentInlayAlignment = ComponentInlayAlignmentCompat.INLINE_COMPONENT ?: return null

      return InlineReplacementSuggestionControl(
        project,
        editor,
        snippets,
        anchoredChunk,
        componentInlayAlignment,
      )
    }

    /**
     * Creates a JComponent showing the code changes :
     * ```kotlin
     * ┌───────────────────────┐
     * │ Old Version (Delete)  │
     * │ New Version (Add)     │──[Tab] To Complete
     * └───────────────────────┘
     * ```
     */
    @Suppress("UnstableApiUsage")
    private fun createDiffComponent(
      editor: Editor,
      snippets: List<CodeDisplaySnippet>,
      includeTabToComplete: Boolean,
    ): JComponent {
      return createNaturalSizeComposePanel {
        createDiffComponentContent(editor, includeTabToComplete, snippets)
      }
    }

    @Suppress("UnstableApiUsage")
    @Composable
    private fun VerticalLine(backgroundColor: Color) {
      Spacer(
        modifier =
          Modifier.width(borderWidth).background(backgroundColor).let { baseModifier ->
            baseModifier.fillMaxHeight()
          }
      )
    }

    /** Creates a JComponent containing a 'Tab to complete' hint for the diff component */
    private fun createTabToCompleteComponent(editor: Editor): JComponent {
      // The editor's line height is a pixel count and is used unchanged as a dp value for the
      // hint's height.
      val lineHeightDp = editor.lineHeight.dp
      return createNaturalSizeComposePanel { TabToCompleteContent(lineHeightDp) }
    }

    /** Contains a 'Tab to complete' hint : */
    @Suppress("UnstableApiUsage")
    @Composable
    private fun TabToCompleteContent(lineHeightDp: Dp) {
      // The hint uses the console background colour and falls back to transparent when none is
      // defined.
      val backgroundColor =
        EditorColorsUtil.getGlobalOrDefaultColor(ConsoleViewContentType.CONSOLE_BACKGROUND_KEY)
          ?.toComposeColor() ?: Color.Transparent
      Row(
        modifier = Modifier.height(lineHeightDp).background(backgroundColor),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
      ) {
        // A gap of half the line height separates the hint from the text before it.
        Spacer(modifier = Modifier.width(lineHeightDp / 2))
        TabToCompleteHint(lineHeightDp)
      }
    }

    /**
     * DiffStyle.None, a missing key or a missing background colour all give Color.Transparent.
     */
    private fun DiffStyle.backgroundColor(): Color {
      val textAttributesKey =
        when (this) {
          DiffStyle.None -> null
          DiffStyle.Original -> oldTextAttributesKey
          DiffStyle.New -> newTextAttributesKey
        }
      val newTextAttributes = textAttributesKey?.defaultAttributes
      val color = newTextAttributes?.backgroundColor
      return color?.toComposeColor() ?: Color.Transparent
    }
  }
}
