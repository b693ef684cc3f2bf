/*
 * Models the Swing chat timeline as messages made of chunks. A Message is either the user's
 * question, with its attachments, or the bot's answer, with its actions and citations, and each
 * message lists its chunks. Each MessageChunk names its message by messageId and carries
 * SmlMetadata, so a chunk can be matched to its message without holding a reference to it.
 */
package com.android.studio.ml.bot

import com.android.studio.ml.ModelError
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.parse.fileType
import com.android.studio.ml.bot.ui.AvatarType
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.fileTypes.PlainTextFileType

/** A message of the Swing chat timeline, by [id]: the user's question or the bot's answer, in [chunks]. */
sealed class Message {
  /**
   * A message's chunks carry this same value as their messageId.
   */
  abstract val id: Long
  abstract val chunks: List<MessageChunk>
  abstract val avatar: AvatarType

  data class UserQuestion(override val chunks: List<MessageChunk>, override val id: Long, override val avatar: AvatarType, val attachments: List<Attachment> = emptyList()) : Message()

  /**
   * Citations is a mutable set, so a citation added twice is kept once, and more citations can be
   * added after the answer is built.
   */
  data class BotResponse(override val chunks: List<MessageChunk>, override val avatar: AvatarType, override val id: Long, val actions: List<ChunkAction>, val citations: MutableSet<Citation>) : Message()
}

/** A piece of a [Message] with the id [messageId]. */
sealed class MessageChunk {
  abstract val messageId: Long
  /**
   * Text chunks default this to SmlMetadata.NONE; every other chunk kind must be given it.
   */
  abstract val metadata: SmlMetadata

  /** [text] as HTML, made from the markdown [rawText]. */
  data class TextMessageChunk(val text: String, val rawText: String, override val messageId: Long, override val metadata: SmlMetadata = SmlMetadata.NONE, val verified: Boolean = false, val citations: List<Citation> = emptyList()) : MessageChunk() {
    /**
     * Returns the markdown source in rawText, not the HTML in text.
     */
    val originalText get() = rawText
  }

  /** A code block, [code], with the [actions] offered for it. */
  data class CodeMessageChunk(val code: SmlConversation.CodeChunk, val actions: List<ChunkAction>, override val messageId: Long, override val metadata: SmlMetadata) : MessageChunk() {
    /**
     * Falls back twice: a chunk with no language is looked up as MimeType.TEXT, and a MIME type
     * that fileType cannot map gives the plain text file type. The result is therefore never null.
     */
    val fileType get() = fileType(code.language ?: MimeType.TEXT) ?: PlainTextFileType.INSTANCE
  }

  data class ActionsMessageChunk(override val messageId: Long, override val metadata: SmlMetadata, val actions: List<ChunkAction>) : MessageChunk()

  /**
   * Holds the ModelError together with its shown and raw texts, so the timeline can render the
   * error without rebuilding its wording.
   */
  data class ErrorMessageChunk(val text: String, val rawText: String, override val messageId: Long, override val metadata: SmlMetadata, val error: ModelError) : MessageChunk()

  data class CitationsMessageChunk(override val messageId: Long, override val metadata: SmlMetadata, val citations: List<Citation>) : MessageChunk()

  data class BlockedCodeMessageChunk(override val messageId: Long, override val metadata: SmlMetadata) : MessageChunk()
}
