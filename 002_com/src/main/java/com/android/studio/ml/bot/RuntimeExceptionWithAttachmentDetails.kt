/*
 * Wraps a failure together with its chat attachments so they travel as IDE exception attachments.
 * Only in-memory attachments are converted, carrying their raw bytes. Any other kind is logged and
 * dropped.
 */
package com.android.studio.ml.bot

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.RuntimeExceptionWithAttachments
import com.intellij.openapi.diagnostic.Attachment as ExceptionAttachment

/**
 * Converted chat attachments come first in the attachment array, followed by the extra exception
 * attachments in their given order.
 */
class RuntimeExceptionWithAttachmentDetails(
  cause: Throwable,
  attachments: Iterable<Attachment>,
  extraExceptionAttachments: List<ExceptionAttachment> = emptyList(),
): RuntimeExceptionWithAttachments(
    cause,
    *(attachments.asExceptionAttachments() + extraExceptionAttachments).toTypedArray(),
)

internal fun Iterable<Attachment>.asExceptionAttachments(): List<ExceptionAttachment> {
  /**
   * The index is each item's position in the original iterable, so dropped items leave gaps in the
   * names, e.g. attachment0, attachment2.
   */
  return mapIndexedNotNull { index, attachment -> asExceptionAttachment(attachment, index) }
}

private fun asExceptionAttachment(attachment: Attachment, index: Int): ExceptionAttachment? {
  return when (attachment) {
    is InMemoryAttachment -> {
      ExceptionAttachment(
        "attachment$index",
        attachment.rawBytes,
        "Attachment #$index (${attachment.mimeType}) — ${attachment.rawBytes.size} byte(s)",
      )
    }
    else -> {
      val logger = Logger.getInstance(Attachment::class.java)
      logger.info("Ignoring unsupported attachment: $attachment")
      // Returning null makes mapIndexedNotNull skip this attachment.
      null
    }
  }
}
