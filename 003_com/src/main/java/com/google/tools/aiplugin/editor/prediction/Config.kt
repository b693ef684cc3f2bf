package com.google.tools.aiplugin.editor.prediction

/**
 * How predictions are made: [autoPredictDelay] milliseconds after the last edit one is asked for;
 * [ignoreOutdated] drops a prediction whose document changed while it was asked for; the edit
 * history sent keeps the last [maxChangesPerDocument] changes of each of the last
 * [maxNumberOfDocuments] documents edited.
 */
data class Config(
  val autoPredictDelay: Long = 500,
  val ignoreOutdated: Boolean = true,
  val maxChangesPerDocument: Long = 5,
  val maxNumberOfDocuments: Long = 3,
)
