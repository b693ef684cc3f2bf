/*
 * Provides three static helpers that build an AnActionEvent through AnActionEvent.createEvent,
 * fixing the ActionUiKind and passing null for any argument the caller does not supply. @JvmStatic
 * lets Java call them as plain static methods.
 */
package com.intellij.openapi.actionSystem

import java.awt.event.InputEvent
import kotlin.jvm.JvmStatic

/**
 * Utility object for creating [AnActionEvent] instances through `AnActionEvent.createEvent`.
 */
@Suppress("UNUSED")
object AnActionEventCompat {
  /**
   * The UI kind is always NONE here, whatever the input event is.
   */
  @JvmStatic
  fun createFromAnAction(
    action: AnAction,
    inputEvent: InputEvent?,
    place: String,
    dataContext: DataContext
  ): AnActionEvent = AnActionEvent.createEvent(
    action,
    dataContext,
    null,
    place,
    ActionUiKind.NONE,
    inputEvent,
  )

  /**
   * No input event is attached, and a null presentation is passed through unchanged.
   */
  @JvmStatic
  fun createFromDataContext(
    place: String,
    presentation: Presentation?,
    dataContext: DataContext
  ): AnActionEvent = AnActionEvent.createEvent(
    dataContext,
    presentation,
    place,
    ActionUiKind.NONE,
    null
  )

  /**
   * Context menu wins over toolbar: (true, true) gives POPUP, (false, true) gives TOOLBAR, and
   * (false, false) gives NONE.
   */
  @JvmStatic
  fun createFromInputEvent(
    event: InputEvent?,
    place: String,
    presentation: Presentation?,
    dataContext: DataContext,
    isContextMenuAction: Boolean,
    isToolbarAction: Boolean
  ): AnActionEvent = AnActionEvent.createEvent(
    dataContext,
    presentation,
    place,
    // Hackily derive the various UI kinds from the isContextMenuAction and isToolbarAction params.
    if (isContextMenuAction) ActionUiKind.POPUP else if (isToolbarAction) ActionUiKind.TOOLBAR else ActionUiKind.NONE,
    event
  )
}
