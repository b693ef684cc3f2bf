/*
 * Checks keyboard-style selection in the chat session list. Three sessions are given, the second
 * marked active, and the controller starts with that one selected. A collector subscribed before
 * any move records each index the controller publishes, and the choose callback snapshots the
 * selection so the test can confirm the choice was selected before the callback ran.
 */
package com.android.studio.ml.bot.action

import com.android.studio.ml.bot.history.SessionInfo
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SelectableChatItemsControllerTest {
  @Test
  fun `the active session starts selected, moving the selection publishes each index within the list, and a chosen session is selected before the callback sees it`() = runBlocking {
    val sessions = listOf(SessionInfo("1", "First"), SessionInfo("2", "Second"), SessionInfo("3", "Third"))
    val seenOnChoose = mutableListOf<Pair<String, List<Boolean>>>()
    // `lateinit` lets the choose callback read the controller it is passed to.
    lateinit var controller: SelectableChatItemsController
    controller = SelectableChatItemsController(
      sessions.map { ChatItem(it, isActive = it.id == "2") },
      onChooseSession = { seenOnChoose += it.id to controller.selectableItems.map { item -> item.selected } },
      onDeleteSession = {},
    )
    fun selection() = controller.selectableItems.map { it.selected }
    assertEquals(listOf(false, true, false), selection())

    // Unconfined and undispatched, the collector subscribes before the first move; `take(4)`
    // completes after the three moves and the choice.
    val published = async(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) { controller.selectionMovedFlow.take(4).toList() }
    controller.onSelectionMovedDown()
    controller.onSelectionMovedDown()
    // From index 2, moving by -5 would reach -3; the selection stops at index 0.
    controller.onSelectionMovedBy(-5)
    assertEquals(listOf(true, false, false), selection())
    controller.onItemChosen(controller.selectableItems[2])
    // Moves go 1→2, then stay at 2 at the end of the list, then reach 0, and choosing the third
    // item publishes 2.
    assertEquals(listOf(2, 2, 0, 2), published.await())
    assertEquals(listOf("3" to listOf(false, false, true)), seenOnChoose)
  }
}
