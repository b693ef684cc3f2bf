/*
 * Tracks the geolock state by asking the active model provider, starting at Unknown until the
 * first check finishes. Checks run on the application scope, once for each authentication state
 * that reports authorization and once per explicit call, and each one publishes Blocked or
 * NotBlocked.
 */
package com.android.studio.ml.geolock

import com.android.studio.ml.Authenticator
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.util.applicationScope
import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** [GeolockChecker] implementation that detects geolock based on interactions with AI models. */
class ModelBasedGeolockChecker : GeolockChecker {
  private val logger = Logger.getInstance(ModelBasedGeolockChecker::class.java)
  /**
   * Only this class writes the state, and readers get the read-only view below.
   */
  private val _geolockState = MutableStateFlow(GeolockChecker.GeolockState.Unknown)
  override val geolockState: StateFlow<GeolockChecker.GeolockState> = _geolockState.asStateFlow()

  private val scope: CoroutineScope
    get() = applicationScope

  /**
   * Every emission with hasAuthorized set starts a new check, so authorizing again checks again.
   */
  init {
    Authenticator.current()
      .authenticationState
      .onEach {
        if (it.hasAuthorized) {
          checkForGeolock()
        }
      }
      .flowOn(Dispatchers.IO)
      .launchIn(scope)
  }

  override fun checkForGeolock() {
    logger.debug("Checking for geolock...")
    scope.launch {
      val lockDetected =
        withContext(Dispatchers.IO) { ModelProvider.activeModelProvider().isGeoLocked() }
      logger.debug("Geolock detected: $lockDetected")
      _geolockState.emit(
        if (lockDetected) GeolockChecker.GeolockState.Blocked
        else GeolockChecker.GeolockState.NotBlocked
      )
    }
  }
}
