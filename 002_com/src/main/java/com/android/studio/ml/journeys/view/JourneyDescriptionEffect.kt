package com.android.studio.ml.journeys.view

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

/**
 * Side effect that collects the description text field changes and reports
 * those that differ from the model to the listener.
 */
internal val JourneyDescriptionEffect: suspend CoroutineScope.(TextFieldState, JourneysEditorViewImpl) -> Unit = { textState, viewImpl ->
  snapshotFlow { textState.text.toString() }.collectLatest { description ->
    // Only report text that differs from the model.
    if (viewImpl.model.description.value != description) {
      // snapshotFlow emits the first text and then only changes. collectLatest drops a pending
      // report when newer text arrives, so only the latest text reaches the listener.
      viewImpl.listener.descriptionTextUpdated(description)
    }
  }
}
