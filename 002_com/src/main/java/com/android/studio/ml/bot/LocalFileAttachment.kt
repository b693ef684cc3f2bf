package com.android.studio.ml.bot

import java.nio.file.Path

/** A [TypedAttachment] that depends on information from a local file path and its contents. */
sealed interface LocalFileAttachment : TypedAttachment {
  /**
   * asExceptionAttachments skips these unless they also implement InMemoryAttachment.
   */
  val path: Path
}
