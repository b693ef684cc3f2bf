/*
 * Flow wrapper that collects its upstream through ChatModeCollector, so collectors see only
 * ResponseMode.Chat values.
 */
package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.bot.ResponseMode

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ChatModeFlow(private val upstream: Flow<ResponseMode>) : Flow<ResponseMode> {
  override suspend fun collect(collector: FlowCollector<ResponseMode>) =
    upstream.collect(ChatModeCollector(collector))
}
