/*
 * Shows one error message chunk as a single transparent banner at the top of the panel. Actions
 * come from the error's help links when it has any, otherwise from the active model provider's
 * error handler, which maps the error's action keys. Citation-blocking errors get an info banner
 * with no actions; other errors get an error or warning banner chosen by severity.
 */
package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.ErrorHandler
import com.android.studio.ml.ModelError
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.MessageChunk
import com.android.studio.ml.bot.ui.BannerPanel
import com.android.studio.ml.bot.ui.StudioBotUi
import com.android.studio.ml.util.registerUiInspectorInfoProvider
import com.intellij.openapi.Disposable
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import kotlinx.coroutines.CoroutineScope

/** Panel that renders the error banner for a given [MessageChunk.ErrorMessageChunk] */
internal class MessageErrorPanel(
  disposable: Disposable,
  chunk: MessageChunk.ErrorMessageChunk,
  scope: CoroutineScope,
) : BorderLayoutPanel() {

  private val bannerPanel: BannerPanel

  init {
    isOpaque = false
    // No vertical padding; the horizontal padding on both sides uses the bot response's left
    // inset.
    border =
      JBUI.Borders.empty(
        0,
        StudioBotUi.Metrics.Timeline.Message.BotResponse.insets.unscaled.left,
      )

    val error = chunk.error

    // An error that has both help links and action keys shows only the help-link actions.
    val actions =
      if (chunk.error.helpLinks.isNotEmpty()) {
        ErrorHandler.convertHelpLinksToActions(chunk.error.helpLinks)
      } else {
        ModelProvider.activeModelProvider().errorHandler.convertKeysToActions(chunk.error.actions)
      }

    // The citation-blocking case is matched before severity, so its severity never picks the
    // banner.
    bannerPanel =
      when (error) {
        is ModelError.CitationBlockingError ->
          BannerPanel.createInfoVariant(disposable, text = chunk.text)
        else ->
          when (error.severity) {
            ModelError.Severity.Error ->
              BannerPanel.createErrorVariant(
                disposable,
                text = chunk.text,
                actions = actions,
              )
            ModelError.Severity.Warning ->
              BannerPanel.createWarningVariant(
                disposable,
                text = chunk.text,
                actions = actions,
              )
          }
      }

    // Used by UI inspector for debugging.
    registerUiInspectorInfoProvider(this) {
      mapOf("errorType" to error::class.java.simpleName, "severity" to error.severity)
    }

    addToTop(bannerPanel)
  }
}
