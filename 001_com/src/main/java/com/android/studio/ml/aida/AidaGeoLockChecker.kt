/*
 * Probes the AIDA backend with one small Kotlin completion request marked with the prober user
 * tier, and infers a geo-lock from the outcome. isGeoLocked sends the request from
 * geoLockCompletionRequest over a blocking stub bounded by GEOLOCK_RPC_DEADLINE, reports success
 * or failure to the metrics reporter, and then maps the result to a Boolean. Only a
 * PERMISSION_DENIED gRPC status counts as geo-locked; any other failure, including a timeout,
 * reports not locked.
 */
package com.android.studio.ml.aida

import aida.io.grpc.Status
import aida.io.grpc.StatusRuntimeException
import com.android.studio.ml.CompletionEvent
import com.android.studio.ml.GeolocationEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.SmlCodeCompletionRequest
import com.android.studio.ml.metrics.SessionIdProvider
import com.android.tools.idea.studiobot.MimeType
import com.google.labs.aida.proto.CompletionRequest
import com.google.labs.aida.proto.RequestMetadata
import com.google.labs.aida.proto.UserTier
import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.TimeUnit

/** Determines whether the current user is geo-locked. */
class AidaGeoLockChecker(
  private val endpoint: AidaEndpoint = AidaEndpoint.getInstance(),
) {
  private val logger = Logger.getInstance(AidaGeoLockChecker::class.java)

  /**
   * Blocks the calling thread for up to 5000 ms. The metrics hooks run before fold, so each call
   * logs one geolocation event, and the failure event carries a null status when the exception is
   * not a StatusRuntimeException.
   */
  fun isGeoLocked(): Boolean =
    runCatching {
        endpoint.blockingStub
          .withDeadlineAfter(GEOLOCK_RPC_DEADLINE.inWholeMilliseconds, TimeUnit.MILLISECONDS)
          .completeCode(geoLockCompletionRequest())
        logger.info("No geo-lock detected for Studio Bot")
      }
      .onSuccess {
        MetricsReporter.getInstance()
          .logGeolocationEvent(GeolocationEvent.Succeeded(AidaModelProvider.ID))
      }
      .onFailure {
        val status = (it as? StatusRuntimeException)?.status
        MetricsReporter.getInstance()
          .logGeolocationEvent(GeolocationEvent.Failed(AidaModelProvider.ID, status))
      }
      .fold(
        onSuccess = { false },
        onFailure = {
          val status = (it as? StatusRuntimeException)?.status
          if (status?.code == Status.Code.PERMISSION_DENIED) {
            logger.warn("Geo-lock detected for Studio Bot")
            true
          } else {
            logger.info("No geo-lock detected for Studio Bot, but check failed", it)
            false
          }
        },
      )

  /** Builds a minimal code completion request sent with the prober user tier. */
  private fun geoLockCompletionRequest(): CompletionRequest {
    val request =
      AidaProtoUtils.completionRequest(
        SmlCodeCompletionRequest(
          "fun greet(user: String) {",
          "",
          "",
          MimeType.KOTLIN,
          true,
          listOf(),
          CompletionEvent.Trigger.AUTOMATIC,
        ),
        SessionIdProvider.sessionId,
      )

    // Starts from the existing metadata and overrides only the user tier, so the session id and
    // the other fields set by AidaProtoUtils stay in the request.
    val metadata = RequestMetadata.newBuilder(request.metadata).setUserTier(UserTier.PROBER).build()
    return CompletionRequest.newBuilder(request).setMetadata(metadata).build()
  }
}
