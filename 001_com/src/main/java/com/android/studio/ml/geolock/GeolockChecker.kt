package com.android.studio.ml.geolock

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.registry.Registry
import kotlinx.coroutines.flow.StateFlow

/**
 * Interface to be implemented by components that facilitate checking for a geolock. Such a check
 * might happen passively or in response from a call to [checkForGeolock].
 */
interface GeolockChecker {
  enum class GeolockState {
    NotBlocked,
    Blocked,
    /**
     * This is the starting value before any check finishes. isGeolocked treats it as not blocked.
     */
    Unknown,
  }

  /** Returns a flow that retrieves information about the current geolock state for the model */
  val geolockState: StateFlow<GeolockState>

  /** Whether the model is currently geolocked */
  val isGeolocked: Boolean
    get() = geolockState.value == GeolockState.Blocked

  /** Requests updated information about the geolock state for the model */
  fun checkForGeolock()

  companion object {
    internal val EP_NAME: ExtensionPointName<GeolockChecker> =
      ExtensionPointName.create("com.android.sml.geolockChecker")

    /** Whether to use implementation for testing rather than using backend to detect geoblock */
    private const val TEST_MODE_ENABLED_REGISTRY_KEY = "com.android.studio.ml.testGeolock"

    fun isTestModeEnabled() = Registry.get(TEST_MODE_ENABLED_REGISTRY_KEY).asBoolean()

    // The value is kept in the registry, so current() picks the other implementation on its next
    // call.
    fun setTestModeEnabled(value: Boolean) {
      Logger.getInstance(GeolockChecker.Companion::class.java).info("Setting test mode enabled: $value")
      Registry.get(TEST_MODE_ENABLED_REGISTRY_KEY).setValue(value)
    }

    // In test mode this fails if no TestGeolockChecker is registered. Otherwise it returns the
    // first non-test extension and throws if there is none.
    fun current(): GeolockChecker {
      if (isTestModeEnabled()) {
        return EP_NAME.findExtension(TestGeolockChecker::class.java) ?: error("No TestGeolockChecker is registered")
      } else {
        return EP_NAME.extensionList.first { it !is TestGeolockChecker }
      }
    }
  }
}
