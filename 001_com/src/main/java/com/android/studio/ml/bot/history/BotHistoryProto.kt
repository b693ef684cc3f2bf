/*
 * Converts conversation items into BotHistoryEntry protos for storage, and back again.
 * makeRequestProto turns a user request into a PROMPT entry carrying its loaded image attachments
 * and inline reference ranges. makeChunkProto turns each response chunk into an entry tagged with
 * its kind, or returns null for chunks that are not stored. The mime type helpers fill in UNKNOWN
 * when a language is missing and, on the way back, prefer a stored mime string over the language
 * enum. The object holds no state, so every call is independent.
 */
package com.android.studio.ml.bot.history

import aida.com.google.protobuf.ByteString
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.timeline.ImageAttachment
import com.android.studio.ml.proto.BotHistoryEntry
import com.android.studio.ml.proto.BotHistoryEntry.Language
import com.android.tools.idea.studiobot.MimeType

/** Handles basic conversions to and from BotHistoryEntry protos. */
object BotHistoryProto {
  /**
   * Never returns null, so a code chunk with no language is still stored, with the UNKNOWN mime
   * type string.
   */
  fun historyEntryLanguageFrom(language: MimeType?): MimeType {
    return language ?: MimeType.UNKNOWN
  }

  fun mimeTypeFrom(
    mimeTypeString: String?,
    language: Language?,
  ): MimeType? {
    // A non-null string wins even when language is also set. If the parsed value equals UNKNOWN,
    // the result is null; there is no fallback to language.
    return if (mimeTypeString != null) {
      MimeType(mimeTypeString)
        .let { mimeType -> if (mimeType == MimeType.UNKNOWN) null else mimeType }
    } else
      when (language) {
        // Reached only when no mime string is stored. A null language, or any value not listed
        // here, gives null.
        Language.KOTLIN -> MimeType.KOTLIN
        Language.JAVA -> MimeType.JAVA
        Language.XML -> MimeType.XML
        Language.MANIFEST -> MimeType.MANIFEST
        Language.GRADLE_KTS -> MimeType.GRADLE_KTS
        Language.GRADLE -> MimeType.GRADLE
        Language.TOML -> MimeType.TOML
        Language.JSON -> MimeType.JSON
        Language.TEXT -> MimeType.TEXT
        Language.C -> MimeType.C
        Language.CPP -> MimeType.CPP
        else -> null
      }
  }

  /**
   * Converts a [SmlConversation.Request] to a [BotHistoryEntry]. Only image attachments whose
   * painter has finished loading are stored.
   */
  fun makeRequestProto(request: SmlConversation.Request): BotHistoryEntry {
    // Attachments that are not images are dropped silently, and so are images whose painter is not
    // yet Loaded. A stored prompt may therefore list fewer attachments than the request had.
    // ByteString.copyFrom copies the image bytes into the proto.
    val requestAttachmentsProto =
      request.attachments
        .filterIsInstance<ImageAttachment>()
        .mapNotNull { attachment ->
          (attachment.painter.value as? LoadablePainter.Loaded)
            ?.let {
              BotHistoryEntry.Attachment.newBuilder()
                .setImage(
                  BotHistoryEntry.Attachment.Image.newBuilder()
                    .setMimeType(attachment.mimeType.toString())
                    .setRawBytes(ByteString.copyFrom(it.imageBytes))
                    .build()
                )
                .setId(attachment.id)
                .setPath(attachment.path.toString())
                .build()
            }
        }

    return BotHistoryEntry.newBuilder()
      .setKind(BotHistoryEntry.EntryKind.PROMPT)
      .setText(request.text)
      .addAllAttachments(requestAttachmentsProto)
      .setPromptMetadata(
        BotHistoryEntry.PromptMetadata.newBuilder()
          .setIsMarkdown(request.isMarkdown)
          .addAllInlineReferences(
            request.inlineReferenceRanges.map {
              // Each range keeps its start and end values as given, with no shift or validation.
              BotHistoryEntry.PromptMetadata.InlineReference.newBuilder()
                .setStartIndex(it.start)
                .setEndIndex(it.end)
                .build()
            }
          )
      )
      .build()
  }

  /**
   * Converts a [SmlConversation.ResponseChunk] to a [BotHistoryEntry]. Returns null for chunks
   * that are not stored in history or that have no block.
   */
  fun makeChunkProto(chunk: SmlConversation.ResponseChunk): BotHistoryEntry? {
    // ToolCallChunk maps to null and leaves through the elvis return below. Both tool call
    // response variants share TOOL_CALL_CHUNK, so the kind alone cannot tell them apart.
    val builder =
      when (chunk) {
        is SmlConversation.TextChunk ->
          BotHistoryEntry.newBuilder()
            .setKind(BotHistoryEntry.EntryKind.MARKDOWN_CHUNK)
            .setText(chunk.text)
            .setVerified(chunk.verified)
        is SmlConversation.CodeChunk ->
          BotHistoryEntry.newBuilder()
            .setKind(BotHistoryEntry.EntryKind.CODE_CHUNK)
            .setText(chunk.text)
            .setMimeType(historyEntryLanguageFrom(chunk.language).toString())
        is SmlConversation.BlockedCodeChunk ->
          BotHistoryEntry.newBuilder().setKind(BotHistoryEntry.EntryKind.BLOCKED_CODE_CHUNK)
        is SmlConversation.ErrorChunk ->
          BotHistoryEntry.newBuilder()
            .setKind(BotHistoryEntry.EntryKind.ERROR_CHUNK)
            .setText(chunk.text)
        is SmlConversation.CitationsChunk ->
          BotHistoryEntry.newBuilder()
            .setKind(BotHistoryEntry.EntryKind.CITATIONS_CHUNK)
            .setText(chunk.text)
        is SmlConversation.FileUsageChunk ->
          BotHistoryEntry.newBuilder()
            .setKind(BotHistoryEntry.EntryKind.FILE_USAGE_CHUNK)
            .setText(chunk.text)
        is SmlConversation.EndOfMessage ->
          BotHistoryEntry.newBuilder().setKind(BotHistoryEntry.EntryKind.END_OF_MESSAGE)
        is SmlConversation.ToolCallChunk -> null
        is SmlConversation.ToolCallResponseChunk ->
          BotHistoryEntry.newBuilder().setKind(BotHistoryEntry.EntryKind.TOOL_CALL_CHUNK)
        is SmlConversation.ToolCallWithResponseChunk ->
          BotHistoryEntry.newBuilder().setKind(BotHistoryEntry.EntryKind.TOOL_CALL_CHUNK)
      } ?: return null
    // Chunks without a block are not stored.
    makeBlockProto(chunk) ?: return null
    // The trace id stays, so a restored answer can still be rated.
    if (chunk.metadata.traceId != 0L) builder.traceId = chunk.metadata.traceId
    // A traceId of 0 is treated as unset and left out. The block is built a second time here; the
    // earlier call only proved it was non-null.
    return builder.setBlock(makeBlockProto(chunk)).build()
  }

  /**
   * Reading an entry back is handed entirely to fromProto.
   */
  fun makeSmlConversation(data: BotHistoryEntry) = fromProto(data)
}
