/*
 * Sends each non-empty string from a flow to the listener as a new action and then sets
 * newItemAdded; empty strings are ignored.
 */
package com.android.studio.ml.journeys.view

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

class NewActionCollector<T>(
  private val view: JourneysEditorViewImpl,
  private val newItemAdded: MutableState<Boolean>,
) : FlowCollector<String> {
  override suspend fun emit(value: String) {
    if (value.isNotEmpty()) {
      view.listener.addNewActionWithText(value)
      newItemAdded.value = true
    }
  }
}
