package com.android.studio.ml.backends

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import kotlinx.coroutines.flow.Flow

/** Sends a prompt to the model [modelId] of a backend and streams its answer. */
interface ChatApi {
  fun generateContent(modelId: String, prompt: Prompt, config: GenerationConfig): Flow<Content>
}
