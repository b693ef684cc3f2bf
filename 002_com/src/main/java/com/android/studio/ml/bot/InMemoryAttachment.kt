package com.android.studio.ml.bot

/**
 * Only this attachment kind is copied into exception attachments.
 */
sealed interface InMemoryAttachment : TypedAttachment {
  /** The raw bytes of the attachment. */
  val rawBytes: ByteArray
}
