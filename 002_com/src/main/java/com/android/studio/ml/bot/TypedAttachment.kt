package com.android.studio.ml.bot

import com.android.tools.idea.studiobot.MimeType

/**
 * mimeType appears in each exception attachment's description next to its byte count.
 */
sealed interface TypedAttachment : BaseAttachment {
  /** Provides information on what content the attachment described by this interface represents. */
  val mimeType: MimeType
}
