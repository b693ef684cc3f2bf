package com.android.studio.ml

import com.android.tools.idea.studiobot.MimeType

/** Asks for code to put between [prefix] and [suffix] of a file in [mimeType]. */
data class SmlCodeCompletionRequest(
  val prefix: String,
  val suffix: String,
  val filePath: String,
  val mimeType: MimeType,
  val fileContextEnabled: Boolean,
  val contextFiles: List<String>,
  val trigger: CompletionEvent.Trigger,
)
