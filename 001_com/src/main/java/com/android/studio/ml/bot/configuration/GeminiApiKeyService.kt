package com.android.studio.ml.bot.configuration

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/** The Gemini API key the user entered in the settings; null until one is entered. */
@Service(Service.Level.APP)
class GeminiApiKeyService {
  var apiKey: String?
    get() = PropertiesComponent.getInstance().getValue(KEY)?.takeIf { it.isNotBlank() }
    set(value) = PropertiesComponent.getInstance().setValue(KEY, value?.trim()?.ifEmpty { null })

  companion object {
    private const val KEY = "com.android.studio.ml.geminiApiKey"

    fun getInstance(): GeminiApiKeyService = service()
  }
}
