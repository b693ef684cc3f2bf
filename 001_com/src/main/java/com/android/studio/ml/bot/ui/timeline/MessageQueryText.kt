/*
 * Function object that maps a prompt message to its query string.
 */
package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.prompting.queryString
import com.android.tools.idea.studiobot.prompts.Prompt

private object MessageQueryText : (Prompt.Message) -> CharSequence {
  override fun invoke(it: Prompt.Message): CharSequence = it.queryString()
}
