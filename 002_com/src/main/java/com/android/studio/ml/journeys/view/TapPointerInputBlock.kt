/*
 * Listens for taps in a pointer input scope and passes each one to TapAction, which focuses the
 * given requester.
 */
package com.android.studio.ml.journeys.view

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.foundation.gestures.detectTapGestures

class TapPointerInputBlock(private val focusRequester: FocusRequester) {
  suspend fun detect(scope: PointerInputScope) {
    scope.detectTapGestures(onTap = TapAction(focusRequester))
  }
}
