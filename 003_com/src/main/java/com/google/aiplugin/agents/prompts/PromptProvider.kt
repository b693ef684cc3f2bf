package com.google.aiplugin.agents.prompts

import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.InvocationContext

/** Makes the prompt an agent starts each run with. */
interface PromptProvider {
  fun prompt(context: InvocationContext): Prompt
}
