/*
 * Offers the GEMINI_2_5_PRO entry as a provider. If building that model throws IOException, the
 * message is logged at info level and backingModel is left null, so the provider exists even
 * without a working model.
 */
package com.android.studio.ml.experimental

import com.intellij.openapi.diagnostic.Logger
import java.io.IOException

class GeminiProProvider : GeminiModelProvider() {
  override val backingModel: GeminiModel? =
    try {
      GeminiModel.geminiModel(GeminiModels.GEMINI_2_5_PRO)
    } catch (e: IOException) {
      Logger.getInstance(GeminiProProvider::class.java)
        .info(
          "Cannot instantiate Gemini Exp model without a Gemini api key: ${e.message}",
        )
      null
    }

  override val id: String = "com.android.studio.ml.experimental.GeminiProModel"

  override fun displayName(): String = "GeminiPro"
}
