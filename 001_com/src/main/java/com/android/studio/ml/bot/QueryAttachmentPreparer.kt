package com.android.studio.ml.bot

import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.intellij.openapi.Disposable

/** Makes the attachments of a query ready to be sent to the model. */
interface QueryAttachmentPreparer : Disposable {
  suspend fun prepareForUpload(attachments: List<Attachment>): List<Attachment>
}
