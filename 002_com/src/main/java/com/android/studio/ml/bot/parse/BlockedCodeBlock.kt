/*
 * A Block whose text is always the localized blocked-code HTML message from SmlBundle, looked up
 * again on every read.
 */
package com.android.studio.ml.bot.parse

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.SmlMetadata

class BlockedCodeBlock(override val metadata: SmlMetadata) : Block() {
  override val text: String
    get() = SmlBundle.message("sml.studiobot.timeline.blocked.code.html")
}
