package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.util.revalidateAndRepaint
import com.intellij.openapi.application.EDT
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val SIZE_CHECK_INTERVAL_MS = 100L

/**
 * A Compose panel takes the size of its content but tells no Swing layout when that size changes (an image added,
 * removed or loaded): while this scope lives, [panel] is laid out again whenever its content asks for another size.
 */
internal fun CoroutineScope.followComposeSize(panel: JComponent) = launch(Dispatchers.EDT) {
  var size = panel.layout.preferredLayoutSize(panel)
  while (true) {
    delay(SIZE_CHECK_INTERVAL_MS)
    val now = panel.layout.preferredLayoutSize(panel)
    if (now != size) revalidateAndRepaint(panel)
    size = now
  }
}
