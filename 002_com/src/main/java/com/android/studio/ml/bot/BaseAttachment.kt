/*
 * Sealed root type for attachments; each implementation provides a string id.
 */
package com.android.studio.ml.bot

sealed interface BaseAttachment {
  val id: String
}
