/*
 * Lets Java code implement SmlModel without coroutines: complete suspends on the Future from
 * completeWithFuture, and converse emits the list from nonStreamingResponse as a Flow. Subclasses
 * must still supply nonStreamingResponse, while completion and transform default to empty results.
 */
package com.android.studio.ml

import com.intellij.util.io.await
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

abstract class JavaSmlModelAdapter : SmlModel {

  /**
   * When implementing in Java, implement the future, non-suspend version
   * "completeWithFuture" instead.
   */
  final override suspend fun complete(req: SmlCodeCompletionRequest): SmlCodeCompletionResponse {
    return completeWithFuture(req).await()
  }

  open fun completeWithFuture(req: SmlCodeCompletionRequest): Future<SmlCodeCompletionResponse> {
    return CompletableFuture.completedFuture(SmlCodeCompletionResponse.EMPTY)
  }

  override fun transform(req: SmlTransformRequest): SmlTransformResponse {
    // Disabled by default
    return SmlTransformResponse(SmlMetadata.NONE, emptyList())
  }

  /** Delegates to the non-streaming version. */
  override fun converse(request: SmlConversation.Request): Flow<SmlConversation.ResponseChunk> {
    // The whole list is built before the first chunk is emitted, so callers see no streaming.
    return nonStreamingResponse(request).asFlow()
  }

  abstract fun nonStreamingResponse(
    request: SmlConversation.Request
  ): List<SmlConversation.ResponseChunk>
}
