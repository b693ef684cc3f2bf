package com.android.studio.ml.bot.history

/** A chat session of the history: its [id] and the [title] it is listed under. */
data class SessionInfo(val id: String, val title: String)
