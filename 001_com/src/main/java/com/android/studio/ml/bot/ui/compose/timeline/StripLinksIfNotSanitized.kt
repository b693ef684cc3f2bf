package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.ModelProvider

// Links are stripped only when the active model does not sanitize them itself.
internal object StripLinksIfNotSanitized : () -> Boolean {
  /**
   * Read on every call, so switching the active model takes effect at once.
   */
  override fun invoke(): Boolean {
    return !ModelProvider.activeModelProvider().model.config().linksSanitized
  }
}
