package com.android.studio.ml.metrics

import java.util.UUID

/** The id of this IDE session, sent with requests so the service can tell sessions apart. */
object SessionIdProvider {
  val sessionId: String = UUID.randomUUID().toString()
}
