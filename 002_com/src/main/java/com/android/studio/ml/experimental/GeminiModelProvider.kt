package com.android.studio.ml.experimental

import com.android.studio.ml.CompletionModel
import com.android.studio.ml.ModelProvider
import com.android.tools.idea.studiobot.Model

/**
 * A provider of one Gemini API model, reached with the user's API key. Without a key there is no
 * [backingModel] and the provider is not ready. It offers no code completion.
 */
abstract class GeminiModelProvider : ModelProvider {
  abstract val backingModel: GeminiModel?

  override val model: Model get() = backingModel ?: error("No Gemini API key is set")

  override val completionModel: CompletionModel = object : CompletionModel.JavaAdapter() {
    override fun isSupportedLanguageString(mimeTypeString: String) = false
  }

  override val state: ModelProvider.State
    get() = if (backingModel != null) ModelProvider.State.Ready
    else ModelProvider.State.MissingRequirements("No Gemini API key", "Enter a Gemini API key in the settings and restart the IDE.")

  override fun isEnabled() = true

  override fun isGeoLocked() = false
}
