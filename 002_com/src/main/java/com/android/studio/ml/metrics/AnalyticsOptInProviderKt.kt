/*
 * Reports whether analytics are opted in, using at most one registered provider.
 */
@file:JvmName("AnalyticsOptInProviderKt")

package com.android.studio.ml.metrics

/**
 * Determine whether analytics are currently opted in.
 */
fun isAnalyticsOptedIn(): Boolean {
  val providers = AnalyticsOptInProvider.EP_NAME.extensionList
  if (providers.size > 1) {
    throw IllegalStateException("Only one AnalyticsOptInProvider should be registered, but ${providers.size} were: $providers")
  }

  // With no provider registered, any returns false, so analytics count as opted out.
  return providers.any { it.analyticsOptedIn }
}
