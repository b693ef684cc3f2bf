/*
 * Callable that builds a plain text reply from the response, with no metadata, and false and an
 * empty list for the remaining fields.
 */
package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata

private class TextResponseFactory(val response: String) : () -> SmlConversation.ResponseChunk {
  override fun invoke(): SmlConversation.ResponseChunk =
    SmlConversation.TextChunk(response, SmlMetadata.NONE, false, emptyList())
}
