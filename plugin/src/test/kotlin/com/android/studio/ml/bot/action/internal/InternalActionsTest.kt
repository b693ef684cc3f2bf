package com.android.studio.ml.bot.action.internal

import com.android.studio.ml.geolock.GeolockChecker
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class InternalActionsTest {
  @Test
  fun `the test geolock toggle flips the test mode, and names the mode it turns to`() {
    val action = ToggleTestGeolockAction()
    fun toggle() = AnActionEvent.createEvent(action, DataContext.EMPTY_CONTEXT, null, "Internal", ActionUiKind.NONE, null).let { e ->
      action.update(e)
      action.actionPerformed(e)
      e.presentation.text to GeolockChecker.isTestModeEnabled()
    }
    assertEquals(listOf("Enable Test Geolock" to true, "Disable Test Geolock" to false), listOf(toggle(), toggle()))
  }
}
