/*
 * Carries a prompt, how many samples to return, and an optional output MIME type.
 */
package com.android.studio.ml

import com.android.studio.ml.bot.parse.MimeType
import com.android.tools.idea.studiobot.prompts.SafePrompt

data class SmlGenerationRequest(
  val prompt: SafePrompt,
  val expectedSamples: Int,
  val outputLanguage: MimeType?)
