package com.android.studio.ml.journeys.view

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

/**
 * Side effect that collects the journey name text field changes and reports
 * those that differ from the model to the listener.
 */
internal val JourneyTitleEffect: suspend CoroutineScope.(TextFieldState, JourneysEditorViewImpl) -> Unit = { textState, viewImpl ->
  snapshotFlow { textState.text.toString() }.collectLatest { title ->
    // Only report text that differs from the model.
    if (viewImpl.model.name.value != title) {
      // The model check skips text equal to the current name, such as the first emitted value when
      // the field was filled from the model.
      viewImpl.listener.nameTextUpdated(title)
    }
  }
}
