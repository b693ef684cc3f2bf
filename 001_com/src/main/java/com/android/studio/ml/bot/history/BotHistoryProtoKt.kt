/*
 * Converts conversation chunks to and from the BotHistoryEntry protos in which chat history is
 * stored. Writing builds, for each chunk, a Block holding what the entry's kind and text cannot.
 * Reading takes an entry and its block back to an SmlConversation. Errors round-trip through an
 * error type plus a string map of extra data. Both directions must stay in step: anything written
 * under a block field or an ExtraDataKey must be read back from the same one, or it returns empty.
 */
package com.android.studio.ml.bot.history

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.res.loadImageBitmap
import androidx.compose.ui.text.TextRange
import com.android.studio.ml.ModelError
import com.android.studio.ml.ModelError.ExtraDataKey
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.getDefaultTools
import com.android.studio.ml.bot.parse.NameSuggestions
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.proto.BotHistoryEntry
import com.android.studio.ml.proto.BotHistoryEntry.Block
import com.android.studio.ml.proto.BotHistoryEntry.Block.ErrorBlock.ErrorType
import com.android.studio.ml.proto.BotHistoryEntry.EntryKind
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.FileUsage
import com.google.aiplugin.agents.Tool
import com.google.gson.Gson
import java.nio.file.Path

/** The block stored with [chunk]: what its entry's kind and text leave out. Null for a chunk that has none. */
fun makeBlockProto(chunk: SmlConversation.ResponseChunk): Block? {
  // Each branch fills this builder for its chunk kind. A bare ToolCallChunk returns null before
  // build, so only tool calls that carry a response are stored.
  val block = Block.newBuilder()
  when (chunk) {
    is SmlConversation.TextChunk ->
      block.setTextBlock(Block.TextBlock.newBuilder().setVerified(chunk.verified).addAllTopics(chunk.topics.map(::topicProto)))
    is SmlConversation.CodeChunk ->
      block.setCodeBlock(Block.CodeBlock.newBuilder().setMimeType(BotHistoryProto.historyEntryLanguageFrom(chunk.language).toString()))
    is SmlConversation.BlockedCodeChunk -> block.setBlockedCodeBlock(Block.BlockedCodeBlock.getDefaultInstance())
    is SmlConversation.ErrorChunk -> block.setErrorBlock(errorBlockProto(chunk.error))
    is SmlConversation.CitationsChunk ->
      block.setCitationsBlock(Block.CitationsBlock.newBuilder().addAllUrls(chunk.citations.mapNotNull {
        // Each citation kind stores a single address string. fromProto reads every URL back as
        // Citation.Web, so remote repository and local file citations come back as web citations.
        when (it) {
          is Citation.Web -> it.url
          is Citation.RemoteRepository -> it.repositoryUrl
          is Citation.LocalFile -> it.filePath
        }
      }))
    // The used files, one a line.
    is SmlConversation.FileUsageChunk -> block.setText(chunk.fileUsage.files.joinToString("\n"))
    is SmlConversation.EndOfMessage ->
      block.setActionsBlock(Block.ActionsBlock.newBuilder().addAllTopics(chunk.topics.map(::topicProto)).also { actions ->
        chunk.nameSuggestions?.let {
          // Name suggestions are set only when the chunk has them, and fromProto checks for them
          // with hasNameSuggestions.
          actions.setNameSuggestions(Block.NameSuggestions.newBuilder().setCurrentName(it.currentName).addAllProposedNames(it.proposedNames))
        }
      })
    is SmlConversation.ToolCallResponseChunk -> block.setText(chunk.response).setToolCallBlock(toolCallBlockProto(chunk.tool, chunk.args))
    is SmlConversation.ToolCallWithResponseChunk -> block.setText(chunk.response).setToolCallBlock(toolCallBlockProto(chunk.tool, chunk.args))
    is SmlConversation.ToolCallChunk -> return null
  }
  return block.build()
}

/**
 * Args are stored as a JSON string. When Gson reads them back into a plain Map, numbers come back
 * as Double, so an Int 3 returns as 3.0.
 */
private fun toolCallBlockProto(tool: Tool<*>, args: Map<String, Any?>) =
  Block.ToolCallBlock.newBuilder().setToolName(tool.name).setArgs(Gson().toJson(args)).build()

/**
 * The conversation entry stored as [data], with its trace id as its metadata. Null for an entry that cannot be rebuilt: a tool call
 * whose tool is no longer offered, or an unknown kind. A tool call comes back as the call with its recorded response, its tool found
 * by name. An image attachment comes back only while its file is still there.
 */
fun fromProto(data: BotHistoryEntry): SmlConversation? {
  // Entries saved without a trace id get SmlMetadata.NONE.
  val metadata = if (data.hasTraceId()) SmlMetadata(data.traceId) else SmlMetadata.NONE
  return when (data.kind) {
    // A prompt keeps its markdown flag, its inline reference ranges and its image attachments;
    // attachments of any other kind are dropped.
    EntryKind.PROMPT -> SmlConversation.Request(
      data.text,
      data.promptMetadata.isMarkdown,
      data.promptMetadata.inlineReferencesList.map { TextRange(it.startIndex, it.endIndex) },
      data.attachmentsList.filter { it.hasImage() }.mapNotNull {
        val bytes = it.image.rawBytes.toByteArray()
        // If decoding the bytes or parsing the path throws, runCatching yields null and mapNotNull
        // drops that image, so one unreadable image does not lose the whole prompt.
        runCatching {
          // The painter is built already Loaded from the stored bytes, so the image is shown
          // without reading its path.
          Attachment.Image(Path.of(it.path), mutableStateOf(LoadablePainter.Loaded(BitmapPainter(loadImageBitmap(bytes.inputStream())), bytes)))
        }.getOrNull()
      },
    )
    EntryKind.MARKDOWN_CHUNK ->
      SmlConversation.TextChunk(data.text, metadata, data.verified, data.block.textBlock.topicsList.map { SmlConversation.Topic(it.topic, it.url) })
    // The mime type and language fields are each passed only when present and as null otherwise;
    // mimeTypeFrom chooses between them.
    EntryKind.CODE_CHUNK -> SmlConversation.CodeChunk(
      data.text,
      metadata,
      BotHistoryProto.mimeTypeFrom(if (data.hasMimeType()) data.mimeType else null, if (data.hasLanguage()) data.language else null),
    )
    EntryKind.BLOCKED_CODE_CHUNK -> SmlConversation.BlockedCodeChunk(metadata)
    // The error's message is taken from the entry's text, not from the block.
    EntryKind.ERROR_CHUNK -> SmlConversation.ErrorChunk(modelErrorFrom(data.block.errorBlock, data.text), metadata)
    EntryKind.CITATIONS_CHUNK -> SmlConversation.CitationsChunk(data.block.citationsBlock.urlsList.map { Citation.Web(it) }, metadata)
    // Splits the one-per-line list written by makeBlockProto. Empty lines are dropped and
    // duplicates merge in the set, so "a\n\nb" gives {a, b}, and empty text gives an empty usage.
    EntryKind.FILE_USAGE_CHUNK ->
      SmlConversation.FileUsageChunk(FileUsage(data.block.text.lines().filter { it.isNotEmpty() }.toSet()), metadata)
    EntryKind.END_OF_MESSAGE -> data.block.actionsBlock.let { actions ->
      SmlConversation.EndOfMessage(
        metadata,
        actions.topicsList.map { SmlConversation.Topic(it.topic, it.url) },
        actions.nameSuggestions.takeIf { actions.hasNameSuggestions() }?.let { NameSuggestions(it.currentName, it.proposedNamesList) },
      )
    }
    // Looks up the tool by name among the default tools. If none matches, let yields null and the
    // entry is skipped. The recorded response comes from the block's text.
    EntryKind.TOOL_CALL_CHUNK -> data.block.toolCallBlock.let { call ->
      getDefaultTools().firstOrNull { it.name == call.toolName }?.let { tool ->
        @Suppress("UNCHECKED_CAST")
        SmlConversation.ToolCallWithResponseChunk(tool, Gson().fromJson(call.args, Map::class.java) as Map<String, Any?>, data.block.text, metadata)
      }
    }
    else -> null
  }
}

private fun topicProto(topic: SmlConversation.Topic) = Block.Topic.newBuilder().setTopic(topic.topic).setUrl(topic.url).build()

/** The error's type and the data it is rebuilt from; its message is the entry's text. */
private fun errorBlockProto(error: ModelError): Block.ErrorBlock {
  // Values may be null here; they are dropped when the block is built, so the stored map holds
  // only keys that have a value.
  val extra = mutableMapOf<ExtraDataKey, String?>()
  val type = when (error) {
    is ModelError.Generic -> ErrorType.GENERIC.also { extra[ExtraDataKey.CauseMessage] = error.causeMessage }
    is ModelError.Network -> ErrorType.NETWORK.also {
      // A missing status code is read back by modelErrorFrom as an empty string.
      extra[ExtraDataKey.NetworkStatusCode] = error.statusCode
      extra[ExtraDataKey.CauseMessage] = error.statusMessage
    }
    ModelError.Unauthenticated -> ErrorType.UNAUTHENTICATED
    ModelError.ServerSideRateLimit -> ErrorType.SERVER_SIDE_RATE_LIMIT
    is ModelError.ClientSideRateLimit -> ErrorType.CLIENT_SIDE_RATE_LIMIT.also { extra[ExtraDataKey.ClientSideRateLimitCap] = "${error.cap}" }
    ModelError.Geolock -> ErrorType.GEO_BLOCK
    is ModelError.SlashCommandError -> ErrorType.SLASH_COMMAND.also { extra[ExtraDataKey.Severity] = error.severity.name }
    is ModelError.Warning -> ErrorType.WARNING.also { extra[ExtraDataKey.Title] = error.title }
    // An error worded by its provider keeps its title.
    is ModelError.Error, is ModelError.CitationBlockingError -> ErrorType.GENERIC.also { extra[ExtraDataKey.Title] = error.title }
  }
  // Extra data is keyed by each key's name, and modelErrorFrom looks up the same name.
  return Block.ErrorBlock.newBuilder().setType(type)
    .putAllExtraData(extra.mapNotNull { (k, v) -> v?.let { k.name to it } }.toMap()).build()
}

/**
 * Rebuilds the ModelError written by errorBlockProto, with message taken from the entry's text.
 */
private fun modelErrorFrom(block: Block.ErrorBlock, message: String): ModelError {
  fun extra(key: ExtraDataKey): String? = block.extraDataMap[key.name]
  // GENERIC, and any type not listed below, falls to the else branch. With a stored title it
  // becomes ModelError.Error, so both Error and CitationBlockingError come back as Error. Without
  // a title it becomes Generic with its cause message.
  return when (block.type) {
    ErrorType.NETWORK -> ModelError.Network(extra(ExtraDataKey.NetworkStatusCode).orEmpty(), extra(ExtraDataKey.CauseMessage))
    ErrorType.UNAUTHENTICATED -> ModelError.Unauthenticated
    ErrorType.SERVER_SIDE_RATE_LIMIT -> ModelError.ServerSideRateLimit
    ErrorType.CLIENT_SIDE_RATE_LIMIT -> ModelError.ClientSideRateLimit(extra(ExtraDataKey.ClientSideRateLimitCap)?.toIntOrNull() ?: 0)
    ErrorType.GEO_BLOCK -> ModelError.Geolock
    // A missing severity reads back as Error.
    ErrorType.SLASH_COMMAND ->
      ModelError.SlashCommandError(message, extra(ExtraDataKey.Severity)?.let(ModelError.Severity::valueOf) ?: ModelError.Severity.Error)
    ErrorType.WARNING -> ModelError.Warning(extra(ExtraDataKey.Title).orEmpty(), message)
    else -> extra(ExtraDataKey.Title)?.let { ModelError.Error(it, message) } ?: ModelError.Generic(extra(ExtraDataKey.CauseMessage))
  }
}
