/*
 * Extension helpers that switch an action toolbar between wrapping and non-wrapping layout, or
 * stop it reserving room for the auto-popup icon.
 */
package com.android.studio.ml.bot.ui.timeline

import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.toolbarLayout.ToolbarLayoutStrategy

fun ActionToolbar.useWrapLayoutPolicy() {
  layoutStrategy = ToolbarLayoutStrategy.WRAP_STRATEGY
}

fun ActionToolbar.useNoWrapLayoutPolicy() {
  layoutStrategy = ToolbarLayoutStrategy.NOWRAP_STRATEGY
}

fun ActionToolbar.disableReservePlaceAutoPopupIcon() {
  reservePlaceAutoPopupIcon = false
}
