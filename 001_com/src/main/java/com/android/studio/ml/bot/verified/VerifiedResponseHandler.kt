package com.android.studio.ml.bot.verified

/** Known good answers to queries. */
interface VerifiedResponseHandler {
  /** The verified answer to [query], or null if there is none. */
  suspend fun getReply(query: String): String?
}
