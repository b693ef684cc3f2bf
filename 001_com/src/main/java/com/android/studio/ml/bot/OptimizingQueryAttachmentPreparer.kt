package com.android.studio.ml.bot

import com.android.studio.ml.bot.ui.compose.timeline.Attachment

/** Prepares a query's attachments for upload; they go as they are, each read from its source when the request is built. */
class OptimizingQueryAttachmentPreparer : QueryAttachmentPreparer {
  override suspend fun prepareForUpload(attachments: List<Attachment>) = attachments

  override fun dispose() {}
}
