package com.android.studio.ml.bot.parse

import com.android.studio.ml.SmlConversation

/** Names an answer proposes in place of [currentName]. */
data class NameSuggestions(val currentName: String, val proposedNames: List<String>) {
  companion object {
    /** The names proposed by an answer's [blocks]; none of the blocks the parser makes carries any. */
    fun find(blocks: List<Block>): NameSuggestions? = null

    /** The names proposed by an answer's [chunks]; none of the chunks a model's answer is made into carries any. */
    @JvmName("findInChunks")
    fun find(chunks: List<SmlConversation.ResponseChunk>): NameSuggestions? = null
  }
}
