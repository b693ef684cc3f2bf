package com.android.studio.ml.bot.parse

import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.ui.onboarding.RichText

/**
 * Holds the contents for a non-code [Block].
 *
 * @param text The original contents of the block, unmodified.
 * @param metadata Metadata parsed out from the metaline. If no metaline was found, an empty
 *   metadata object is provided.
 * @param topics The list of topics associated with this text block.
 * @param verified True if the client verified this message.
 */
data class TextBlock(
  @RichText.Markdown override val text: String,
  override val metadata: SmlMetadata,
  val topics: List<Topic>,
  val verified: Boolean = false
) : Block()
