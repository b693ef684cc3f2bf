package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** A list one of whose items is selected. */
interface SelectableListController {
  fun onItemSelected(item: Item)

  abstract class Item {
    var selected by mutableStateOf(false)
  }
}

/** A list of [selectableItems] in which the selection moves up and down and an item is chosen; the selected item is the one flagged [Item.selected][SelectableListController.Item.selected]. */
abstract class BaseSelectableListController<T : SelectableListController.Item> : SelectableListController {
  abstract val selectableItems: List<T>

  abstract fun onSelectionMovedUp()

  abstract fun onSelectionMovedDown()

  abstract fun onItemChosen(chosenItem: T)

  override fun onItemSelected(item: SelectableListController.Item) = onIndexSelected(selectableItems.indexOf(item))

  /** Moves the selection by [delta] items, staying within the list. */
  protected fun onSelectionMoved(delta: Int) {
    if (selectableItems.isEmpty()) return
    onIndexSelected((selectableItems.indexOfFirst { it.selected } + delta).coerceIn(selectableItems.indices))
  }

  /** Selects the item at [indexToSelect] alone. */
  protected open fun onIndexSelected(indexToSelect: Int) = selectableItems.forEachIndexed { index, item -> item.selected = index == indexToSelect }
}
