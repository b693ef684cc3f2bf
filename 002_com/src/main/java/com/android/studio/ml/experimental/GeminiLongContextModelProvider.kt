/*
 * Builds the Gemini 1.5 Pro long-context model at construction as the backing model; an
 * IOException is logged at info level and yields null.
 */
package com.android.studio.ml.experimental

import androidx.compose.runtime.internal.StabilityInferred

import com.intellij.openapi.diagnostic.Logger

import java.io.IOException

@StabilityInferred(parameters = 0)
class GeminiLongContextModelProvider : GeminiModelProvider() {
  override val id: String = "com.android.studio.ml.experimental.GeminiLongContextModel"
  override val backingModel = try {
    GeminiModel.geminiModel(GeminiModels.GEMINI_1_5_PRO_LONG_CONTEXT)
  }
  catch (e: IOException) {
    Logger.getInstance(GeminiLongContextModelProvider::class.java)
      .info("Cannot instantiate Gemini 1.5 Pro model without a Gemini api key: ${e.message}")
    // Only IOException is caught here, so any other exception from model creation still propagates
    // out of construction.
    null
  }
}
