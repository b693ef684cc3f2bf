/*
 * Wraps the CMake completion contributor so that completion runs only when CMake support is
 * enabled for the project. It also logs one usage event that records how long the first completion
 * call took.
 */
package com.android.tools.ndk.cmake

import com.android.tools.analytics.UsageTracker
import com.google.wireless.android.sdk.stats.AndroidStudioEvent
import com.google.wireless.android.sdk.stats.CMakeEditingEvent
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet

class CMakeCompletionContributor : com.jetbrains.cmake.completion.CMakeCompletionContributor() {

  companion object {
    /**
     * Shared by every instance of the class. Once it is cleared after the first logged event it
     * stays false, so later completions are not reported.
     */
    var firstUse = true
  }

  override fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {
    if (cmakeSupportEnabledForProject(parameters.position.project)) {
      // Only the superclass call is timed. For example, a start at 1000 ms and an end at 1040 ms
      // give a duration of 40.
      val startTime = System.currentTimeMillis()
      super.fillCompletionVariants(parameters, result)
      if (firstUse) {
        // Report an event during the first use of CMake code completion.
        val duration: Long = System.currentTimeMillis() - startTime
        val kindEvent: AndroidStudioEvent.Builder = AndroidStudioEvent.newBuilder()
          .setKind(AndroidStudioEvent.EventKind.CMAKE_EDITING_EVENT)
          .setCmakeEditingEvent(
            CMakeEditingEvent.newBuilder()
              // Report the completion events duration.
              .setEventDurationMs(duration)
              .setKind(CMakeEditingEvent.CMakeEditingEventKind.CODE_COMPLETION)
          )
        UsageTracker.log(kindEvent)
        firstUse = false
      }
    }
  }
}
