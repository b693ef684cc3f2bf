package com.android.studio.ml.bot.commands

/** A slash command the user can type in the chat, by its [name]. */
data class Command(val name: String)
