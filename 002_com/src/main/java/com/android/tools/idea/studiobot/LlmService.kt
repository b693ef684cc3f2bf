package com.android.tools.idea.studiobot

import com.android.tools.idea.studiobot.prompts.SafePrompt
import com.intellij.lang.Language
import kotlinx.coroutines.flow.Flow

/** The assistant's model as other IDE code asks it, by project: an answer to a prompt as text, or code in a language. */
interface LlmService {
  /** The answer to [prompt], asked from [source], as it comes. */
  suspend fun sendQuery(prompt: SafePrompt, source: StudioBot.RequestSource): Flow<String>

  /** [nSamples] pieces of code in [language] for [prompt]. */
  suspend fun generateCode(prompt: SafePrompt, nSamples: Int, language: Language): List<String>
}
