/*
 * Lists the three display states for a tool call: nothing, the call, or its response.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

private enum class ToolCallInfoState {
    SHOW_NOTHING,
    SHOW_TOOL_CALL,
    SHOW_RESPONSE,
}
