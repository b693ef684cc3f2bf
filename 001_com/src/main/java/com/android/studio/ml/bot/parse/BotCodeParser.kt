package com.android.studio.ml.bot.parse

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.intellij.openapi.project.Project

/** Turns a piece of code from a bot response into a [SmlConversation.CodeChunk]. */
interface BotCodeParser {
  /**
   * prevChunks defaults to an empty list, so callers with no earlier chunks may omit it.
   */
  fun parseCode(
    code: String,
    language: String?,
    project: Project,
    metadata: SmlMetadata,
    prevChunks: List<SmlConversation.ResponseChunk> = listOf()
  ): SmlConversation.CodeChunk
}
