/*
 * Maps any failure to a user-facing error by its status code, converting throwables that carry no
 * status first.
 */
package com.android.studio.ml.aida

import com.android.studio.ml.ErrorHandler
import com.android.studio.ml.ModelError
import com.android.tools.idea.studiobot.Status
import com.android.tools.idea.studiobot.StatusRuntimeException
import kotlinx.coroutines.CancellationException

/** Turns the remote model service's failures into the errors the user is shown; a cancelled call is none. */
class AidaErrorHandler : ErrorHandler {
  override fun convertExceptionToModelError(t: Throwable, errorSource: ErrorHandler.ErrorSource): ModelError? {
    if (t is CancellationException) return null
    // Throwables other than status exceptions go through asStatusRuntimeException, so they too get
    // a code to map.
    val status = ((t as? StatusRuntimeException) ?: t.asStatusRuntimeException()).status
    return when (status.code) {
      Status.Code.UNAUTHENTICATED -> ModelError.Unauthenticated
      Status.Code.PERMISSION_DENIED -> ModelError.Geolock
      Status.Code.RESOURCE_EXHAUSTED -> ModelError.ServerSideRateLimit
      // UNKNOWN keeps the throwable's own message, and any code not listed becomes a network error
      // carrying the code name and description.
      Status.Code.UNKNOWN -> ModelError.Generic(t.message)
      else -> ModelError.Network(status.code.name, status.description)
    }
  }
}
