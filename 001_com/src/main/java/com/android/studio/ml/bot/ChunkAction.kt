package com.android.studio.ml.bot

import com.android.studio.ml.IntegrateCodeBlockMetadata
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.action.JvmCodeMerger
import com.android.tools.idea.studiobot.Citation
import kotlinx.coroutines.CoroutineScope

/** An action offered with a chunk of an answer; the chat timeline shows and performs it. */
sealed class ChunkAction {
  class ApplyChanges(
    val chunk: SmlConversation.CodeChunk, val scope: CoroutineScope, val chunkIndex: Long? = null,
    val integrationMetadata: () -> List<IntegrateCodeBlockMetadata> = { emptyList() },
  ) : ChunkAction()
  class AcceptChanges(
    val chunk: SmlConversation.CodeChunk, val scope: CoroutineScope, val chunkIndex: Long? = null,
    val integrationMetadata: () -> List<IntegrateCodeBlockMetadata> = { emptyList() },
  ) : ChunkAction()
  class InsertAtCursor(val chunk: SmlConversation.CodeChunk, val scope: CoroutineScope, val citations: () -> List<Citation>) : ChunkAction()
  class InsertIntoNewFile(val chunk: SmlConversation.CodeChunk, val scope: CoroutineScope, val citations: () -> List<Citation>) : ChunkAction()
  class ScratchFile(val chunk: SmlConversation.CodeChunk, val scope: CoroutineScope) : ChunkAction()
  class InsertManifest(val chunk: SmlConversation.CodeChunk) : ChunkAction()
  class InsertResources(val chunk: SmlConversation.CodeChunk) : ChunkAction()
  class InsertDependencies(val chunk: SmlConversation.CodeChunk) : ChunkAction()
  class MergeSuggestion(val chunk: SmlConversation.CodeChunk, val merger: JvmCodeMerger, val docsOnly: Boolean = false) : ChunkAction()
  class BrowseTopicAction(val topic: String, val url: String, val chunk: SmlConversation.EndOfMessage) : ChunkAction()
  class InsertNameSuggestions(val chunk: SmlConversation.EndOfMessage) : ChunkAction()
}
