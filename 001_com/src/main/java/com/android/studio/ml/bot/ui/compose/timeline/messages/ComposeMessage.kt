/*
 * The timeline's message model. Each message keeps chunks and verifiedResponseChunks as Compose
 * snapshot lists, and inProgress, feedbackModel and fileUsage as snapshot states, so composables
 * reading them recompose on change. The citation lists and code-block metadata are plain lists
 * with no such tracking. Streaming changes chunks through addChunk and replaceChunk.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.ImageBitmap
import com.android.studio.ml.IntegrateCodeBlockMetadata
import com.android.studio.ml.bot.MessageFeedbackModel
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ImageAttachment
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.FileUsage

/** A message of the timeline: the user's question or the bot's answer, as chunks that change while it streams. */
sealed class ComposeMessage(val id: Long, chunks: List<ComposeChunk> = emptyList()) {
  /**
   * The constructor's chunks are copied into a state list, so later changes are observed.
   */
  val chunks = mutableStateListOf<ComposeChunk>().apply { addAll(chunks) }
  val verifiedResponseChunks = mutableStateListOf<ComposeChunk>()
  val codeBlockIntegrationMetadata = mutableListOf<IntegrateCodeBlockMetadata>()
  val citations = mutableListOf<Citation>()
  val webCitations = mutableListOf<Citation>()
  val promptCitations = mutableListOf<Citation>()
  val inProgress = mutableStateOf(false)
  val feedbackModel = mutableStateOf<MessageFeedbackModel?>(null)
  val fileUsage = mutableStateOf<FileUsage?>(null)

  fun addChunk(chunk: ComposeChunk) {
    chunks.add(chunk)
  }

  fun replaceChunk(old: ComposeChunk, new: ComposeChunk) {
    // old must already be in the list: indexOf matches by equality, takes the first match, and
    // returns -1 when there is none.
    chunks[chunks.indexOf(old)] = new
  }

  /** The citations whose range in the answer's text overlaps [code]. */
  fun getCitationsForCode(code: String): List<Citation> {
    // Only UnifiedMarkdown chunks contribute raw text; every other kind adds an empty string.
    val text = chunks.joinToString("") { (it as? ComposeChunk.UnifiedMarkdown)?.rawMarkdown ?: "" }
    // The first occurrence wins. For example, code of length 5 found at offset 10 checks each
    // citation against 10 and 15; if the code is absent, the result is empty.
    val start = text.indexOf(code).takeIf { it >= 0 } ?: return emptyList()
    return citations.filter { it.range.intersects(start, start + code.length) }
  }

  class UserQuestion(
    messageId: Long,
    chunks: List<ComposeChunk>,
    val userAvatar: ImageBitmap,
    val imageAttachments: List<ImageAttachment>,
    val otherAttachments: List<Attachment>,
  ) : ComposeMessage(messageId, chunks)

  /** Streams in progress until the answer ends. */
  class BotResponse(messageId: Long) : ComposeMessage(messageId) {
    init {
      // A new answer starts in progress, so the timeline shows a spinner until something sets this
      // to false.
      inProgress.value = true
    }
  }
}
