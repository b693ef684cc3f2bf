/*
 * Flow collector that casts each value to ResponseMode and forwards only Chat values downstream,
 * dropping the rest.
 */
package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.bot.ResponseMode

import kotlinx.coroutines.flow.FlowCollector

internal class ChatModeCollector<T : Any>(private val downstream: FlowCollector<T>) :
  FlowCollector<T> {
  override suspend fun emit(value: T) {
    if ((value as ResponseMode) == ResponseMode.Chat) downstream.emit(value)
  }
}
