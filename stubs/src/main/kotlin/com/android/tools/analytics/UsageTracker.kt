// Stand-in for the IDE's usage tracker: each event is written as text to the host's log; nothing is sent.
package com.android.tools.analytics

import com.google.wireless.android.sdk.stats.AndroidStudioEvent

object UsageTracker {
  @JvmStatic fun log(studioEvent: AndroidStudioEvent.Builder) {
    com.android.sml.host.log("usage event: " + studioEvent.build().toString().replace(Regex("\\s+"), " ").trim())
  }
}
