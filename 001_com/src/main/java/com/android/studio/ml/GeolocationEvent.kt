package com.android.studio.ml

import aida.io.grpc.Status

/** The outcome of checking whether model provider [modelId] serves the user's region. */
sealed class GeolocationEvent {
  data class Succeeded(val modelId: String) : GeolocationEvent()

  /** [status] is the server's answer, if one came. */
  data class Failed(val modelId: String, val status: Status?) : GeolocationEvent()
}
