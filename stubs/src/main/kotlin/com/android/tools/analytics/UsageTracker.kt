// Stand-in for the IDE's usage tracker: each event is written as text to the host's log and held until a flush, which sends
// nothing and logs how many it let go.
package com.android.tools.analytics

import com.google.wireless.android.sdk.stats.AndroidStudioEvent
import com.google.wireless.android.sdk.stats.HistogramBin
import org.HdrHistogram.Histogram as HdrHistogram

object UsageTracker {
  private val held = mutableListOf<AndroidStudioEvent>()

  @JvmStatic fun log(studioEvent: AndroidStudioEvent.Builder) {
    val event = studioEvent.build()
    com.android.sml.host.log("usage event: " + event.toString().replace(Regex("\\s+"), " ").trim())
    synchronized(held) { held += event }
  }

  /** Lets go of the events held since the last flush; gives how many there were. */
  @JvmStatic fun flush(): Int = synchronized(held) { held.size.also { held.clear() } }.also { com.android.sml.host.log("usage tracker flushed $it events") }
}

/** The recorded values of this histogram, one bin for each range of equivalent values. */
fun HdrHistogram.toProto(): com.google.wireless.android.sdk.stats.Histogram.Builder =
  com.google.wireless.android.sdk.stats.Histogram.newBuilder().setTotalCount(totalCount).also { proto ->
    recordedValues().forEach {
      proto.addBin(HistogramBin.newBuilder().setStart(lowestEquivalentValue(it.valueIteratedTo))
        .setEnd(highestEquivalentValue(it.valueIteratedTo)).setTotalSamples(it.countAddedInThisIterationStep))
    }
  }
