/*
 * Each feature question reads the experiment cache afresh on every call, so no flag value is held
 * here. A missing or unparsable value falls back to the default written beside it.
 */
package com.google.tools.intellij.aiplugin.flag

import com.google.tools.intellij.aiplugin.experimentation.ExperimentationCacheService
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/** The product's features as the user's experiment flags turn them on or off; a flag not fetched has its default. */
@Service
class FeatureFlagsService {
  /**
   * Only the exact strings true and false count; "TRUE" or "1" parse to null and give the default.
   */
  private fun flag(name: String, default: Boolean) = ExperimentationCacheService.getInstance().value(name)?.toBooleanStrictOrNull() ?: default

  fun isCustomTransformEnabled() = flag("enableCustomTransform", false)
  fun isContextAttachmentEnabled() = flag("enableContextAttachment", true)
  fun isFolderContextSelectionEnabled() = flag("enableFolderContextSelection", false)
  /**
   * A missing or non-numeric value such as "abc" gives 100.
   */
  fun folderContextMaxIncludedFiles(): Long = ExperimentationCacheService.getInstance().value("folderContextMaxIncludedFiles")?.toLongOrNull() ?: 100
  fun customPromptsEnabled() = flag("enableCustomPrompts", false)
  fun structuredCodeEditsEnabled() = flag("enableStructuredCodeEdits", false)
  fun tierAwareOnboardingEnabled() = flag("enableTierAwareOnboarding", true)
  fun crescendoAgentsEnabled() = flag(enableCrescendoAgents, true)

  companion object {
    const val enableCrescendoAgents = "enableCrescendoAgents"

    fun getInstance(): FeatureFlagsService = service()
  }
}
