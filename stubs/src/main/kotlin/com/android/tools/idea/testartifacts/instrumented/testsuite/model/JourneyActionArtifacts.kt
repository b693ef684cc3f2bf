// Stand-in for the host's journey test artifacts: what one run of a journey action left (its screenshot path).
package com.android.tools.idea.testartifacts.instrumented.testsuite.model

data class JourneyActionArtifacts(val screenshotImage: String?) {
  companion object {
    /** One artifact for each screenshot a test case reported (keys starting with `journeyActionScreenshot`), in key order. */
    fun parseFromAdditionalTestArtifacts(artifacts: Map<String, String>): List<JourneyActionArtifacts> =
      artifacts.filterKeys { it.startsWith("journeyActionScreenshot") }.toSortedMap().values.map { JourneyActionArtifacts(it) }
  }
}
