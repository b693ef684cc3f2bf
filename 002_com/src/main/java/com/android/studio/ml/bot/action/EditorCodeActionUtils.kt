@file:JvmName("EditorCodeActionKt")

package com.android.studio.ml.bot.action

/** Informative empty context. */
val emptyContext = GatheredContext(contextDescription = "", relevantCode = emptyList())
