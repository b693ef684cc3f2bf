/*
 * Focuses one card when it is tapped; the tap position is not used.
 */
package com.android.studio.ml.journeys.view

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset

class TapAction(private val focusRequester: FocusRequester) : (Offset) -> Unit {
  override fun invoke(offset: Offset) {
    focusRequester.requestFocus()
  }
}
