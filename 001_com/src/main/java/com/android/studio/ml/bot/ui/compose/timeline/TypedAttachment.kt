package com.android.studio.ml.bot.ui.compose.timeline

import com.android.tools.idea.studiobot.MimeType

/** An [Attachment] whose content is of a known [mimeType]. */
sealed interface TypedAttachment : Attachment {
  val mimeType: MimeType
}
