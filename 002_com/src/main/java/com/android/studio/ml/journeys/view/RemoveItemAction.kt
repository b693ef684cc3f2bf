/*
 * Deletes the card at itemIndex. Its height and focus requester are removed at that same index, so
 * those lists still match item positions, and then the listener removes the action.
 */
package com.android.studio.ml.journeys.view

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusRequester
import kotlin.jvm.internal.Ref

class RemoveItemAction(
  private val cardHeights: Ref.ObjectRef<SnapshotStateList<Int>>,
  private val itemIndex: Int,
  private val focusRequesterList: SnapshotStateList<FocusRequester>,
  private val view: JourneysEditorViewImpl,
) : () -> Unit {
  override fun invoke() {
    cardHeights.element.removeAt(itemIndex)
    focusRequesterList.removeAt(itemIndex)
    view.listener.removeAction(itemIndex)
  }
}
