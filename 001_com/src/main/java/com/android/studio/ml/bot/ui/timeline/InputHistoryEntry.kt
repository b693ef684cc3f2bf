package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.bot.ui.compose.timeline.Attachment

/** A query the user sent, with its [attachments], as the query history keeps it. */
data class InputHistoryEntry(val query: String, val attachments: List<Attachment> = emptyList())
