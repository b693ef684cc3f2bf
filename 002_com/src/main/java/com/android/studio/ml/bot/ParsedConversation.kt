package com.android.studio.ml.bot

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.parse.Block

/**
 * Wrapper for a parsed chat conversation. This is used to group SMLs parsed from a conversation
 * with its corresponding original block.
 */
data class ParsedConversation(val conversation: SmlConversation, val block: Block? = null)
