/*
 * Checks each completion request against a sliding one-hour window of send times, publishes the
 * resulting quota status, and only then calls the service's blocking stub on the IO dispatcher.
 * The quota flow is overwritten on every call, so it reflects the latest attempt. Failures of the
 * call are rethrown as status exceptions, and a reply's completions become suggestions numbered by
 * their position.
 */
package com.android.studio.ml.aida

import com.android.studio.ml.CompletionModel
import com.android.studio.ml.ModelError
import com.android.studio.ml.SmlCodeCompletionRequest
import com.android.studio.ml.SmlCodeCompletionResponse
import com.android.studio.ml.metrics.SessionIdProvider
import com.android.tools.idea.studiobot.MimeType
import java.util.concurrent.TimeUnit
import kotlin.time.Duration.Companion.hours
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/**
 * Code completion by the remote model service, for Kotlin and Java. At most [completionsPerHour]
 * requests go out in any hour; past that the answer is empty and the quota status says so.
 */
class AidaCompletionModel(private val completionsPerHour: Int) : CompletionModel {
  /** When each request of the last hour went out, oldest first. */
  private val sent = ArrayDeque<Long>()
  private val quotaStatus = MutableStateFlow<CompletionModel.QuotaStatus>(CompletionModel.QuotaStatus.OK)

  override suspend fun complete(req: SmlCodeCompletionRequest): SmlCodeCompletionResponse {
    val now = System.currentTimeMillis()
    // Pruning, checking and recording happen under one lock, so two concurrent calls cannot both
    // take the last free slot.
    val allowed = synchronized(sent) {
      // Drops send times an hour or more old; e.g. with a limit of 2 and sends at 0 and 30 min, a
      // call at 61 min drops the first and is allowed.
      while (sent.isNotEmpty() && sent.first() <= now - 1.hours.inWholeMilliseconds) sent.removeFirst()
      (sent.size < completionsPerHour).also { if (it) sent.addLast(now) }
    }
    quotaStatus.value =
      if (allowed) CompletionModel.QuotaStatus.OK
      else ModelError.ClientSideRateLimit(completionsPerHour).let { CompletionModel.QuotaStatus.QuotaLimitReached(it.title, it.message) }
    // A refused request records no send time, so refusals never push back when the next slot
    // frees.
    if (!allowed) return SmlCodeCompletionResponse.EMPTY
    val response = withContext(Dispatchers.IO) {
      runCatching {
        AidaEndpoint.getInstance().blockingStub
          .withDeadlineAfter(GENERATE_DEADLINE.inWholeMilliseconds, TimeUnit.MILLISECONDS)
          .completeCode(AidaProtoUtils.completionRequest(req, SessionIdProvider.sessionId))
      }.getOrElse { throw it.asStatusRuntimeException() }
    }
    // Indices follow the reply's order, starting at 0.
    return SmlCodeCompletionResponse(response.completionsList.mapIndexed { i, completion -> SmlCodeCompletionResponse.Suggestion(completion, i) })
  }

  override fun isSupportedLanguage(mimeType: MimeType) = mimeType.base() == MimeType.KOTLIN || mimeType.base() == MimeType.JAVA

  override fun getQuotaStatus(): StateFlow<CompletionModel.QuotaStatus> = quotaStatus
}
