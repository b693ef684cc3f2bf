package com.android.studio.ml.bot.parse

import com.android.studio.ml.SmlMetadata

/** The pages an answer cites; it has no text of its own. */
data class CitationsBlock(val urls: List<String>, override val metadata: SmlMetadata) : Block() {
  override val text: String? = null
}
