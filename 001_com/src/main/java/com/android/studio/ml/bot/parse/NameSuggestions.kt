package com.android.studio.ml.bot.parse

/** Names an answer proposes in place of [currentName]. */
data class NameSuggestions(val currentName: String, val proposedNames: List<String>)
