package com.android.studio.ml.bot.agents.tools

/***
 * Arguments for the [ReplaceFileTextByPathChatTool].
 * @param absolutePath The absolute path of the file to be updated.
 * @param text The new content to write to the file.
 */
data class ReplaceFileTextByPathChatToolArgs(val absolutePath: String, val text: String)
