package com.android.studio.ml.aida

import com.intellij.openapi.util.registry.Registry

/** How many requests of each kind the remote model service takes from the user in an hour. */
data class RateLimits(val completionsPerHour: Int, val conversationsPerHour: Int, val generationsPerHour: Int)

/** The service's limits, read from the registry on each call. */
object AidaBackendFlags {
  fun completionsPerHour() = Registry.intValue("com.android.studio.ml.aida.completionsPerHour")

  fun conversationsPerHour() = Registry.intValue("com.android.studio.ml.aida.conversationsPerHour")

  fun generationsPerHour() = Registry.intValue("com.android.studio.ml.aida.generationsPerHour")
}
