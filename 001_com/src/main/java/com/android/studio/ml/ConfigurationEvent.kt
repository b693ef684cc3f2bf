/*
 * Holds a configuration report about availability, onboarding, feature toggles and product
 * variant; as a data class it gets equality, copy and toString over these fields.
 */
package com.android.studio.ml

data class ConfigurationEvent(
  // All the properties are nullable and default to null.
  val smlAvailable: Boolean? = null,
  val onboardingStarted: Boolean? = null,
  val onboardingAttempt: Boolean? = null,
  val isOnboardingReset: Boolean? = null,
  val onboardingCompleted: Boolean? = null,
  val completionEnabled: Boolean? = null,
  val transformEnabled: Boolean? = null,
  val contextSharingEnabled: Boolean? = null,
  val productVariant: ProductVariant? = null,
)
