/*
 * Provides shared plumbing for AIDA analytics listeners: a gate that needs both analytics opt-in
 * and the CES telemetry flag, and an asynchronous send of a client-event request. The code-added
 * listener checks the gate before building a request, and the send re-checks opt-in on its own.
 */
package com.android.studio.ml.aida

import aida.io.grpc.stub.StreamObserver
import com.android.studio.ml.completion.SmlInlineCompletionProviderFlags
import com.android.studio.ml.metrics.isAnalyticsOptedIn
import com.google.labs.aida.proto.RegisterClientEventRequest
import com.google.labs.aida.proto.RegisterClientEventResponse
import com.intellij.openapi.diagnostic.Logger

sealed class AidaMetricsListener {
  protected val logger = Logger.getInstance(AidaMetricsListener::class.java)

  protected fun sendRegisterClientEventRequest(request: RegisterClientEventRequest) {
    if (!isAnalyticsOptedIn()) {
      logger.error("sendRegisterClientEventRequest should never be called when user hasn't opted in to sending analytics.")
      return
    }

    // The call returns without waiting; the observer later logs the response as a text proto, or
    // "<null>", and logs any error only as a warning, with no retry.
    AidaEndpoint.getInstance().eventServiceAsyncStub.registerClientEvent(
      request,
      object : StreamObserver<RegisterClientEventResponse> {
        override fun onNext(response: RegisterClientEventResponse?) {
          logger.info("Completion CES response: ${response?.let { AidaProtoUtils.textProto(it) } ?: "<null>"}")
        }

        override fun onError(t: Throwable) {
          logger.warn("Completion CES error", t)
        }

        override fun onCompleted() {
          // no-op
        }
      },
    )
  }

  /**
   * Opt-in alone does not enable sending; the telemetry flag must also be on.
   */
  protected fun isAidaAnalyticsEnabled() =
    isAnalyticsOptedIn() && SmlInlineCompletionProviderFlags.isCesTelemetryEnabled()
}
