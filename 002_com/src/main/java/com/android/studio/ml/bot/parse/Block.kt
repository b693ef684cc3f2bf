/*
 * Sealed root for parser output: every block has metadata, and its text may be null.
 */
package com.android.studio.ml.bot.parse

import com.android.studio.ml.SmlMetadata

sealed class Block {
  abstract val text: String?
  abstract val metadata: SmlMetadata
}
