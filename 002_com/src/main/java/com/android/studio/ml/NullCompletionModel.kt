package com.android.studio.ml

import com.android.tools.idea.studiobot.MimeType

/** A completion model that suggests nothing: it supports no language and answers every request with no suggestion. */
object NullCompletionModel : CompletionModel {
  override suspend fun complete(req: SmlCodeCompletionRequest): SmlCodeCompletionResponse = SmlCodeCompletionResponse.EMPTY

  override fun isSupportedLanguage(mimeType: MimeType): Boolean = false
}
