// Stand-in for the IDE's usage tracker: each event is written as text to the host's log; nothing is sent.
package com.android.tools.analytics

import com.google.wireless.android.sdk.stats.AndroidStudioEvent
import com.google.wireless.android.sdk.stats.HistogramBin
import org.HdrHistogram.Histogram as HdrHistogram

object UsageTracker {
  @JvmStatic fun log(studioEvent: AndroidStudioEvent.Builder) {
    com.android.sml.host.log("usage event: " + studioEvent.build().toString().replace(Regex("\\s+"), " ").trim())
  }
}

/** The recorded values of this histogram, one bin for each range of equivalent values. */
fun HdrHistogram.toProto(): com.google.wireless.android.sdk.stats.Histogram.Builder =
  com.google.wireless.android.sdk.stats.Histogram.newBuilder().setTotalCount(totalCount).also { proto ->
    recordedValues().forEach {
      proto.addBin(HistogramBin.newBuilder().setStart(lowestEquivalentValue(it.valueIteratedTo))
        .setEnd(highestEquivalentValue(it.valueIteratedTo)).setTotalSamples(it.countAddedInThisIterationStep))
    }
  }
