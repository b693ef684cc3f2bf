package com.android.studio.ml

import com.android.tools.idea.studiobot.MimeType

/** Events of generated test scenarios. */
sealed class StudioTestScenarioEvent {
  /** Whether the tests went into a new file or an existing one. */
  enum class GenerationType { GENERATION_TYPE_UNDEFINED, NEW_FILE, EXISTING_FILE }

  /** Test scenarios were asked for a file in [targetFileLanguage], with [contextLength] characters of context. */
  data class TestScenarioRequest(val contextLength: Int, val targetFileLanguage: MimeType?, val testFileLanguage: MimeType?) :
    StudioTestScenarioEvent()

  /** What became of the scenarios: how many answers were misformatted, accepted and declined. */
  data class TestScenarioResult(
    val misformattedResponseCount: Int,
    val generationType: GenerationType,
    val numAccept: Int,
    val numDecline: Int,
  ) : StudioTestScenarioEvent()
}
