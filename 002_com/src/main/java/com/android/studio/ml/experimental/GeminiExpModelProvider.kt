/*
 * Builds the experimental Gemini model at construction as the backing model, falling back to null
 * with an info log on IOException.
 */
package com.android.studio.ml.experimental

import androidx.compose.runtime.internal.StabilityInferred

import com.intellij.openapi.diagnostic.Logger

import java.io.IOException

@StabilityInferred(parameters = 0)
class GeminiExpModelProvider : GeminiModelProvider() {
  override val id: String = "com.android.studio.ml.experimental.GeminiExpModel"
  override val backingModel = try {
    GeminiModel.geminiModel(GeminiModels.GEMINI_EXP)
  }
  catch (e: IOException) {
    Logger.getInstance(GeminiExpModelProvider::class.java)
      .info("Cannot instantiate Gemini Exp model without a Gemini api key: ${e.message}")
    // Returning null instead of rethrowing keeps provider construction from failing.
    null
  }
}
