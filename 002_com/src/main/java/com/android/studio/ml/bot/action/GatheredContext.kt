package com.android.studio.ml.bot.action

/** Context gathered for an editor action: what it is, and the code it holds. */
data class GatheredContext(val contextDescription: String, val relevantCode: List<String>)
