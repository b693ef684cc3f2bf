package com.android.studio.ml.bot.verified

/** What a verified answer does to the model's own answer: shown beside it, shown instead of it, or not shown. */
enum class VerifiedResponseAction { ADD, REPLACE, SKIP }

/** A verified answer: its [text], led in the service's text by `[ACTION]` unless it is [VerifiedResponseAction.ADD]. */
data class VerifiedResponse(val action: VerifiedResponseAction, val text: String) {
  companion object {
    fun parse(text: String): VerifiedResponse {
      val action = VerifiedResponseAction.entries.firstOrNull { text.startsWith("[$it]") } ?: return VerifiedResponse(VerifiedResponseAction.ADD, text)
      return VerifiedResponse(action, text.removePrefix("[$action]").trimStart())
    }
  }
}
