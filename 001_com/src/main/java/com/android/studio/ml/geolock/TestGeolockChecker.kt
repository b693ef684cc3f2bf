/*
 * Checker for manual testing that reports NotBlocked from the start and only logs when a check is
 * requested.
 */
package com.android.studio.ml.geolock

import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.flow.MutableStateFlow

/** Dummy [GeolockChecker] implementation that is useful for manual testing. */
class TestGeolockChecker : GeolockChecker {
  private val logger = Logger.getInstance(TestGeolockChecker::class.java)
  /**
   * The inferred type stays MutableStateFlow, so callers holding this class can set the state
   * directly.
   */
  override val geolockState = MutableStateFlow(GeolockChecker.GeolockState.NotBlocked)

  override fun checkForGeolock() {
    logger.info("Geolock check triggered, but it's not really doing anything in test mode.")
  }
}
