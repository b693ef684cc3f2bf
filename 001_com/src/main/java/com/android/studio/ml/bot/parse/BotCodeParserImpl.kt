package com.android.studio.ml.bot.parse

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.project.Project

/** Parses a code block of an answer, after the answer's earlier chunks, for its language, fragments and actions. */
class BotCodeParserImpl : BotCodeParser {
  override fun parseCode(
    code: String,
    language: String?,
    project: Project,
    metadata: SmlMetadata,
    prevChunks: List<SmlConversation.ResponseChunk>,
  ): SmlConversation.CodeChunk {
    val parser = BotResponseParser.create(project, "")
    prevChunks.forEach { parser.parseChunk(it) }
    val block = parser.parseChunk(SmlConversation.CodeChunk(code, metadata, language?.let(::MimeType))) as CodeBlock
    return SmlConversation.CodeChunk(block.text, metadata, block.language, block.actions, block.fragments, block.dependencies)
  }
}
