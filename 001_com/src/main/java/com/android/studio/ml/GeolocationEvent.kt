package com.android.studio.ml

import aida.io.grpc.Status

/** The outcome of checking whether model provider [modelId] serves the user's region. */
sealed class GeolocationEvent {
  abstract val modelId: String
  val isSuccessful: Boolean get() = this is Succeeded

  data class Succeeded(override val modelId: String) : GeolocationEvent()

  /** [status] is the server's answer, if one came. */
  data class Failed(override val modelId: String, val status: Status?) : GeolocationEvent()
}
