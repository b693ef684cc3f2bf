package com.android.studio.ml.experimental

import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.ModelConfig

/**
 * Each entry pairs the model id sent to the API with its limits. All but the long-context one share
 * a 1,048,576-token input window; all add MP4 to the common blob types.
 */
enum class GeminiModels(val id: String, val config: ModelConfig) {
  GEMINI_2_0_FLASH(
    id = "gemini-2.0-flash-001",
    config =
      ModelConfig(
        supportedBlobTypes = SUPPORTED_BLOB_TYPES + MimeType.MP4,
        maxInputTokens = 1_048_576,
        maxOutputTokens = 8192,
        suggestionsSupported = true,
      ),
  ),
  /**
   * Same limits as 2.0 Flash, except that suggestions are turned off.
   */
  GEMINI_2_0_FLASH_LITE(
    id = "gemini-2.0-flash-lite",
    config =
      ModelConfig(
        supportedBlobTypes = SUPPORTED_BLOB_TYPES + MimeType.MP4,
        maxInputTokens = 1_048_576,
        maxOutputTokens = 8192,
        suggestionsSupported = false,
      ),
  ),
  /**
   * The 2.5 entries raise the output cap to 65,536 tokens, eight times 8192.
   */
  GEMINI_2_5_FLASH(
    id = "gemini-2.5-flash-preview-04-17",
    config =
      ModelConfig(
        supportedBlobTypes = SUPPORTED_BLOB_TYPES + MimeType.MP4,
        maxInputTokens = 1_048_576,
        maxOutputTokens = 65_536,
        suggestionsSupported = true,
      ),
  ),
  GEMINI_2_5_PRO(
    id = "gemini-2.5-pro-preview-05-06",
    config =
      ModelConfig(
        supportedBlobTypes = SUPPORTED_BLOB_TYPES + MimeType.MP4,
        maxInputTokens = 1_048_576,
        maxOutputTokens = 65_536,
        suggestionsSupported = true,
      ),
  ),
  GEMINI_EXP(
    id = "gemini-exp-1206",
    config =
      ModelConfig(
        supportedBlobTypes = SUPPORTED_BLOB_TYPES + MimeType.MP4,
        maxInputTokens = 1_048_576,
        maxOutputTokens = 8192,
        suggestionsSupported = true,
      ),
  ),
  /**
   * Twice the others' input window, with the 2.0 entries' 8192-token output cap.
   */
  GEMINI_1_5_PRO_LONG_CONTEXT(
    id = "gemini-1.5-pro",
    config =
      ModelConfig(
        supportedBlobTypes = SUPPORTED_BLOB_TYPES + MimeType.MP4,
        maxInputTokens = 2_097_152,
        maxOutputTokens = 8192,
        suggestionsSupported = true,
      ),
  ),
}
