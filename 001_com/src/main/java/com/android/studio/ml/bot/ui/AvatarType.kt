package com.android.studio.ml.bot.ui

/** Whose picture a message shows: the user's or the bot's. */
enum class AvatarType { User, Bot }
