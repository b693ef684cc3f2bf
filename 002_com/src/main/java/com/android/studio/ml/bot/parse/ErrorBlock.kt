package com.android.studio.ml.bot.parse

import com.android.studio.ml.ModelError
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.ui.onboarding.RichText

/**
 * @param error The underlying [ModelError] that backs this error block.
 * @param metadata [SmlMetadata] for this [Block].
 */
data class ErrorBlock(val error: ModelError, override val metadata: SmlMetadata) :
  Block() {

  /**
   * Copied once from error.message and rendered as Markdown. It sits outside the constructor, so
   * equals, hashCode and copy ignore it.
   */
  @RichText.Markdown override val text: String = error.message
}
