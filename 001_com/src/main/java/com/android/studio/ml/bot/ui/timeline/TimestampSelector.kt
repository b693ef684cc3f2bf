/*
 * Function object that selects a send-query request's timestamp, which may be null.
 */
package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.bot.SendQueryRequest

private object TimestampSelector : (SendQueryRequest) -> Long? {
  override fun invoke(it: SendQueryRequest): Long? = it.timestamp
}
