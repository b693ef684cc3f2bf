/*
 * Records the steps of a prediction run, from trigger through LLM request and response to success,
 * failure or outdating, each stamped with its creation time and a display title.
 */
package com.google.tools.aiplugin.editor.prediction

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

sealed class PredictionEvent(val title: String) {
  /**
   * Set once when the event object is built, so it marks creation, not when the event is shown.
   */
  val time: LocalDateTime = LocalDateTime.now()


  class Initiated : PredictionEvent("Idle prediction initiated")
  class Forced : PredictionEvent("Manual prediction initiated")
  class Flushed : PredictionEvent("Sync event")
  class Success(val prediction: Prediction) : PredictionEvent("Successful prediction")
  class Fail(val stamp: Long, val type: FailType, val message: String) : PredictionEvent("Failed prediction ($type)")
  class Outdated(val prediction: Prediction) : PredictionEvent("Outdated prediction")
  class LlmRequest(val stamp: Long, val prompt: String) : PredictionEvent("Sending request to the LLM")
  class LlmResponse(val stamp: Long, val response: String) : PredictionEvent("Response received from the LLM")

  override fun toString(): String = "[${time.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)}] $title"
}
