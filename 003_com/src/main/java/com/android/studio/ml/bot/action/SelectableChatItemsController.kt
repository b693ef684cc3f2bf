/*
 * Adapts chat items into selectable list entries for choosing or deleting a chat session, with the
 * active session marked selected from the start. Moving the selection and choosing an item go
 * through the base controller's selection logic, while choosing and deleting also hand the session
 * to the callbacks given to the constructor. Each index passed to onIndexSelected is also
 * published on selectionMovedFlow, so observers can follow the selected position.
 */
package com.android.studio.ml.bot.action

import com.android.studio.ml.bot.history.SessionInfo
import com.android.studio.ml.bot.ui.compose.timeline.BaseSelectableListController
import com.android.studio.ml.bot.ui.compose.timeline.SelectableListController
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class SelectableChatItemsController(
  items: List<ChatItem>,
  private val onChooseSession: (SessionInfo) -> Unit,
  private val onDeleteSession: (SessionInfo) -> Unit
) : BaseSelectableListController<SelectableChatItemsController.SelectableChatItem>() {

  data class SelectableChatItem(val session: SessionInfo, val isCurrent: Boolean) :
    SelectableListController.Item() {

    override fun toString(): String =
      "SelectableChatItem(session=SessionInfo(title=${session.title}, id=${session.id}), isCurrent=$isCurrent)"

    // Sessions are compared by id only.
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is SelectableChatItem) return false
      // Besides the session id, isCurrent takes part in equality, so the same session marked
      // current and not current gives two unequal items; the title is ignored.
      if (isCurrent != other.isCurrent) return false
      if (session.id != other.session.id) return false
      return true
    }

    override fun hashCode(): Int {
      var result = isCurrent.hashCode()
      // Combines the same two fields that equals compares, so equal items always produce equal
      // hash codes.
      result = 31 * result + session.id.hashCode()
      return result
    }
  }

  /**
   * Built once at construction; every entry whose isActive flag is true gets selected set, so that
   * entry starts highlighted.
   */
  override val selectableItems =
    items.map { item -> SelectableChatItem(item.session, item.isActive).also { if (it.isCurrent) it.selected = true } }

  override fun onSelectionMovedDown() = onSelectionMoved(1)

  public override fun onSelectionMovedUp() = onSelectionMoved(-1)

  fun onSelectionMovedBy(delta: Int) = onSelectionMoved(delta)

  public override fun onItemChosen(chosenItem: SelectableChatItem) {
    // The base selection is updated before the session is handed to onChooseSession.
    onItemSelected(chosenItem)
    onChooseSession(chosenItem.session)
  }

  public fun onItemDeleted(itemToDelete: SelectableChatItem) {
    onDeleteSession(itemToDelete.session)
  }

  /**
   * No replay and a one-slot buffer that drops the oldest value, so tryEmit never fails or
   * suspends, a slow collector sees only the latest index, and a new collector gets no earlier
   * indices.
   */
  private val _selectionMovedFlow = MutableSharedFlow<Int>(0, 1, BufferOverflow.DROP_OLDEST)
  val selectionMovedFlow: SharedFlow<Int> = _selectionMovedFlow.asSharedFlow()

  override fun onIndexSelected(indexToSelect: Int) {
    super.onIndexSelected(indexToSelect)
    _selectionMovedFlow.tryEmit(indexToSelect)
  }
}
