/*
 * Checks the scroll-to-bottom behaviour of a lazy message list in an offscreen Compose scene.
 * Fifty rows are rendered in a 200-pixel window, so the list starts away from its end. The test
 * expects ScrollToBottomVisible to report true there. After the ScrollToLastItemAction lambda runs
 * and the scene is advanced frame by frame, it expects the last visible item to be index 49 and
 * the check to report false.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ScrollToBottomTest {
  @Test
  fun `a message list not at its end shows the button, whose click scrolls to the last message and hides it`() {
    // Both are assigned inside setContent during the first composition, so they can only be read
    // after the first render call.
    lateinit var state: LazyListState
    lateinit var scrollToBottom: () -> Unit
    val scene = ImageComposeScene(200, 200)
    try {
      scene.setContent {
        state = rememberLazyListState()
        val scope = rememberCoroutineScope()
        // remember keeps one action for the scene's life, tied to the composition's coroutine
        // scope and the list state.
        scrollToBottom = remember { ScrollToLastItemAction(scope, state) }
        LazyColumn(Modifier.fillMaxSize(), state) { items(50) { Box(Modifier.fillMaxWidth().height(40.dp)) } }
      }
      var time = 0L
      scene.render(time)
      // visible is called again after scrolling, so it must read the list state each time it runs.
      val visible = ScrollToBottomVisible(state)
      assertTrue(visible())
      scrollToBottom()
      // The scene only moves forward when render gets a later time in nanoseconds: 120 frames of
      // 16 ms give 1.92 s, time for an animated scroll to settle.
      repeat(120) { time += 16_000_000; scene.render(time) }
      assertFalse(visible())
      assertEquals(49, state.layoutInfo.visibleItemsInfo.last().index)
    } finally {
      scene.close()
    }
  }
}
