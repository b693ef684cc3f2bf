/*
 * Appends the Studio Bot link text to the first line of an exception message, only when Studio Bot
 * is available.
 */
package com.android.studio.ml.logcat

import com.android.tools.idea.logcat.messages.ExceptionMessageRewriter
import com.android.tools.idea.studiobot.StudioBot

/** Adds Gemini context and label to exceptions. */
class GeminiExceptionMessageRewriter : ExceptionMessageRewriter {
  override fun rewrite(message: String): String {
    if (!StudioBot.getInstance().isAvailable) {
      return message
    }

    // With limit 2 only the first newline splits, so "A\nB\nC" gives "A" and "B\nC".
    val messageParts = message.split("\n", limit = 2)
    assert(messageParts.size > 1)
    return "${messageParts[0]} ${StudioBotFilter.linkText}\n${messageParts[1]}"
  }
}
