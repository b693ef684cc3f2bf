/*
 * Provides the product-specific fields that the shared feedback serializer base class attaches to
 * reports. The installer and package names are fixed strings, and the version comes from plugin
 * info. Experiment ids and flags are read from the experimentation cache on each call. Extra data
 * is rebuilt on every call from the current RAG status, plus the user tier depending on a feature
 * flag.
 */
package com.google.tools.intellij.aiplugin.feedback

import com.google.cloud.tools.intellij.feedback.FeedbackSerializerServiceBase
import com.google.tools.intellij.aiplugin.experimentation.ExperimentationCacheService
import com.google.tools.intellij.aiplugin.flag.FeatureFlagsService
import com.google.tools.intellij.aiplugin.tier.UserTierService
import com.google.tools.intellij.aiplugin.util.PluginInfoUtil
import com.google.tools.intellij.aiplugin.util.rag.RagStatusState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

@Service
class FeedbackSerializerService : FeedbackSerializerServiceBase() {

  override fun getInstallerPackageName(): String {
    return "Gemini for Intellij"
  }

  override fun getPackageName(): String {
    return "com.google.gct.idea"
  }

  override fun getPluginVersion(): String {
    return PluginInfoUtil.getPluginVersion()
  }

  override fun getExperimentIds(): List<Int> {
    return ExperimentationCacheService.getInstance().getExperimentIds()
  }

  override fun getExperimentFlags(): String {
    return ExperimentationCacheService.getExperimentFlagString()
  }

  /**
   * A new map is built per call, so the values reflect state at the moment of serialization.
   * "rag.status" is present in every result.
   */
  override fun getAdditionalProductSpecificData(): Map<String, String> {
    return buildMap {
      val ragStatus = service<RagStatusState>().ragStatus
      this[RAG_STATUS] = ragStatus

      // The user tier is only reported when tier-aware onboarding is on
      if (FeatureFlagsService.getInstance().tierAwareOnboardingEnabled()) {
        val tier = service<UserTierService>().currentUserTierId
        // A null tier id is written as "unknown", so whenever the flag is on the "gcaTier" key is
        // present with a non-null value.
        this[TIER_KEY] = tier ?: "unknown"
      }
    }
  }

  companion object {
    private const val PLUGIN_PACKAGE_NAME = "com.google.gct.idea"
    private const val PLUGIN_INSTALLER_PACKAGE_NAME = "Gemini for Intellij"

    private const val RAG_STATUS = "rag.status"
    private const val TIER_KEY = "gcaTier"

    /**
     * Resolves the class through the IntelliJ service container instead of constructing it, so
     * callers share the instance the container manages.
     */
    fun getInstance() = service<FeedbackSerializerService>()
  }
}
