// Stand-in for the cloud tools' usage tracker: an event is logged when pinged, not sent.
package com.google.cloud.tools.intellij.analytics

import com.intellij.openapi.diagnostic.Logger

abstract class UsageTrackerBase {
  /** One usage event, with its metadata, recorded in the IDE log on [ping]. */
  open class PingsAnalytics(val eventName: String, val metadata: Map<String, String>) {
    open fun ping() = Logger.getInstance(UsageTrackerBase::class.java).info("usage event $eventName $metadata")
  }
}
