/*
 * Defines a code-completion contract: a suspending complete call, a mime-type support check, and
 * enable flags plus quota and network status flows that have defaults. JavaAdapter lets Java code
 * implement it with a Future and a string check; complete suspends on that future, and
 * isSupportedLanguage passes on the mime type's value string.
 */
package com.android.studio.ml

import com.android.tools.idea.studiobot.MimeType
import com.intellij.util.io.await
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

/**
 * Generates code completions.
 */
interface CompletionModel {
  /** Completes a code suggestion. */
  suspend fun complete(req: SmlCodeCompletionRequest): SmlCodeCompletionResponse

  /** Checks if a mime type is supported. */
  fun isSupportedLanguage(mimeType: MimeType): Boolean

  /**
   * Adapter class for Java interoperability with [CompletionModel].
   */
  abstract class JavaAdapter : CompletionModel {
    abstract fun isSupportedLanguageString(mimeTypeString: String): Boolean

    override fun isSupportedLanguage(mimeType: MimeType): Boolean = isSupportedLanguageString(mimeType.value)

    /**
     * Unless overridden, this returns a future that is already done and holds EMPTY, so complete
     * yields an empty response without waiting.
     */
    open fun completeWithFuture(req: SmlCodeCompletionRequest): Future<SmlCodeCompletionResponse> {
      return CompletableFuture.completedFuture(SmlCodeCompletionResponse.EMPTY)
    }
    override suspend fun complete(req: SmlCodeCompletionRequest): SmlCodeCompletionResponse {
      return completeWithFuture(req).await()
    }
  }

  /** Enabled/disabled flags for a [CompletionModel]. */
  fun flags(): CompletionFlags = object : CompletionFlags {}

  /**
   * Each default call creates a new flow whose value starts as OK.
   */
  fun getQuotaStatus(): StateFlow<QuotaStatus> = MutableStateFlow(QuotaStatus.OK)
  fun getNetworkStatus(): StateFlow<NetworkStatus> = MutableStateFlow(NetworkStatus.OK)

  sealed interface QuotaStatus {
    data object OK : QuotaStatus
    data class QuotaLimitReached(val message : String, val detailedMessage: String) : QuotaStatus
  }

  sealed interface NetworkStatus {
    data object OK : NetworkStatus
    data class NetworkError(val message : String, val detailedMessage: String) : NetworkStatus
  }
}
