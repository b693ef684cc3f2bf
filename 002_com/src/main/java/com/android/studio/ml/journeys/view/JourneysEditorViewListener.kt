/*
 * Callback contract through which a journeys editor view reports edits, reordering, device runs,
 * result resets and prompt selection.
 */
package com.android.studio.ml.journeys.view

interface JourneysEditorViewListener {
  fun nameTextUpdated(text: String)

  fun descriptionTextUpdated(text: String)

  fun addNewActionWithText(text: String)

  fun actionValueUpdated(rowIndex: Int, text: String)

  fun removeAction(rowIndex: Int)

  fun moveAction(currentIndex: Int, newIndex: Int)

  fun runOnDevice()

  fun resetTestResults()

  fun onPromptSelected(index: Int?)
}
