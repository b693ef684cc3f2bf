/*
 * Serves as the default transformService of any ModelProvider that does not override it; checking
 * supportsFeature first lets callers avoid the throwing methods.
 */
package com.android.studio.ml

import com.intellij.openapi.project.Project

/** [TransformService] that supports no features and throws [NotImplementedError] on every request. */
object NotImplementedTransformService : TransformService {
  override fun supportsFeature(feature: TransformService.Feature): Boolean = false

  /**
   * Throws NotImplementedError instead of returning Result.failure, so callers that only inspect
   * the Result still see an exception propagate.
   */
  override suspend fun transform(
    request: TransformRequest,
    project: Project,
  ): Result<TransformResult> = throw NotImplementedError()

  override suspend fun refine(
    query: String,
    previousResult: TransformResult,
  ): Result<TransformResult> = throw NotImplementedError()

  override suspend fun regenerate(
    previousResult: TransformResult
  ): Result<TransformResult> = throw NotImplementedError()

  override fun reportSession(transformSessionReport: TransformSessionReport): Unit = throw NotImplementedError()

  override suspend fun integrateCodeBlock(request: TransformRequest.IntegrateCodeBlock): Unit = throw NotImplementedError()
}
