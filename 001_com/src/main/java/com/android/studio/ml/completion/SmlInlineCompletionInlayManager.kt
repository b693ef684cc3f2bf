/*
 * Draws a small hint at the end of the caret's line that shows the keymap's primary shortcut for
 * inserting an inline completion, followed by "to complete". One application-level service holds
 * at most one hint at a time in an AtomicReference. show replaces and disposes the previous hint,
 * and hide and dispose clear it. Each hint registers a disposal callback that clears the reference
 * only if it still points at that hint, so a stale hint being disposed cannot wipe out a newer
 * one.
 */
package com.android.studio.ml.completion

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.bot.StudioBotFlags
import com.intellij.codeInsight.hints.InlayPresentationFactory
import com.intellij.codeInsight.hints.presentation.InlayPresentation
import com.intellij.codeInsight.hints.presentation.PresentationFactory
import com.intellij.codeInsight.hints.presentation.PresentationRenderer
import com.intellij.codeInsight.hints.presentation.ScaleAwarePresentationFactory
import com.intellij.codeInsight.lookup.Lookup
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.EditorColorsUtil
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.util.Disposer
import com.intellij.util.application
import java.awt.Color
import java.util.concurrent.atomic.AtomicReference

@Service
@StabilityInferred(parameters = 0)
class SmlInlineCompletionInlayManager : Disposable {
  companion object {
    /**
     * Application service, so a single instance and a single hint are shared across all editors.
     */
    private fun getInstance() = application.service<SmlInlineCompletionInlayManager>()

    fun show(editor: Editor) = getInstance().show(editor)

    fun hide() = getInstance().hide()
  }

  private val currentInlay = AtomicReference<Disposable>()

  fun show(editor: Editor) {
    // When the flag is off, this returns without touching currentInlay, so a hint already showing
    // stays until hide.
    if (!StudioBotFlags.isInlineCompletionShortcutHintEnabled()) {
      return
    }
    // If no inlay is created (no shortcut is bound), setNewInlay(null) still removes the previous
    // hint.
    val inlay = createInlay(editor)?.also { newInlay ->
      Disposer.register(newInlay) { currentInlay.compareAndSet(newInlay, null) }
    }
    setNewInlay(inlay)
  }

  fun hide() = setNewInlay(null)

  override fun dispose() {
    setNewInlay(null)
  }

  private fun setNewInlay(inlay: Disposable?) {
    // getAndSet swaps atomically, so each old hint is disposed by exactly one caller. Its
    // callback's compareAndSet then fails because the reference already holds the new value.
    currentInlay.getAndSet(inlay)?.also(Disposer::dispose)
  }

  private fun createInlay(editor: Editor): Disposable? {
    val insertShortcutText = getInsertShortcutText() ?: return null
    val tabTextBackgroundColor = EditorColorsUtil.getGlobalOrDefaultColor(Lookup.LOOKUP_COLOR)
    val tabTextBorderColor = DefaultLanguageHighlighterColors.INLAY_DEFAULT.defaultAttributes.foregroundColor
    val factory = ScaleAwarePresentationFactory(editor, PresentationFactory(editor))
    // Two pills sit side by side: the shortcut text with the lookup background and a border, then
    // "to complete" with a border and no fill. The pair is centred vertically in the line.
    val inlayPresentation =
      factory.verticallyCentered(
        factory.seq(
          factory.withBorder(factory.withRoundedCornerBox(factory.smallText(insertShortcutText), tabTextBackgroundColor), tabTextBorderColor),
          factory.withBorder(factory.withRoundedCornerBox(factory.smallText("to complete"))),
        )
      )
    // The returned inlay is itself the Disposable, so disposing it removes the hint from the
    // editor.
    return editor.inlayModel.addAfterLineEndElement(
      editor.caretModel.offset,
      /* relatesToPrecedingText= */ false,
      PresentationRenderer(inlayPresentation),
    )
  }

  /**
   * Outer layer with 1-pixel padding on each side and 8-pixel rounded corners. A null colour gives
   * alpha 0, which means fully transparent.
   */
  private fun InlayPresentationFactory.withBorder(
    presentation: InlayPresentation,
    backgroundColor: Color? = null,
  ): InlayPresentation =
    container(
      presentation = presentation,
      padding = InlayPresentationFactory.Padding(1, 1, 1, 1),
      roundedCorners = InlayPresentationFactory.RoundedCorners(8, 8),
      background = backgroundColor,
      backgroundAlpha = if (backgroundColor == null) 0f else 1f,
    )

  /**
   * Inner padding of 3, 3, 2 and 0 around the text. A null colour gives alpha 0, so there is no
   * fill.
   */
  private fun InlayPresentationFactory.withRoundedCornerBox(
    presentation: InlayPresentation,
    backgroundColor: Color? = null,
  ): InlayPresentation =
    container(
      presentation = presentation,
      padding = InlayPresentationFactory.Padding(3, 3, 2, 0),
      roundedCorners = InlayPresentationFactory.RoundedCorners(8, 8),
      background = backgroundColor,
      backgroundAlpha = if (backgroundColor == null) 0f else 1f,
    )

  private fun ScaleAwarePresentationFactory.verticallyCentered(presentation: InlayPresentation): InlayPresentation =
    lineCentered(presentation)

  /**
   * Gives null when the action has no primary shortcut in the keymap, and then no hint is created.
   */
  private fun getInsertShortcutText(): String? =
    "InsertInlineCompletionAction"
      .let(KeymapUtil::getPrimaryShortcut)
      ?.let(KeymapUtil::getShortcutText)
}
