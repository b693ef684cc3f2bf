package com.android.studio.ml.bot.action

import com.android.studio.ml.bot.history.SessionInfo

/** A chat session as a history list shows it, [isActive] while it is the one open. */
data class ChatItem(val session: SessionInfo, val isActive: Boolean)
