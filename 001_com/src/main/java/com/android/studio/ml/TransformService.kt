package com.android.studio.ml

import com.intellij.openapi.project.Project

/** Rewrites code as the user asks; [supportsFeature] tells which kinds of transform a provider offers. */
interface TransformService {
  enum class Feature { GENERATE_COMPOSE_PREVIEW, MULTIMODAL_PREVIEW_TRANSFORM, CUSTOM_SLASH_COMMAND }

  fun supportsFeature(feature: Feature): Boolean

  suspend fun transform(request: TransformRequest, project: Project): Result<TransformResult>

  /** Transforms [previousResult] again, as [query] asks. */
  suspend fun refine(query: String, previousResult: TransformResult): Result<TransformResult>

  suspend fun regenerate(previousResult: TransformResult): Result<TransformResult>

  fun reportSession(transformSessionReport: TransformSessionReport)

  suspend fun integrateCodeBlock(request: TransformRequest.IntegrateCodeBlock)

  /** Whether the user has used up the transforms allowed to them; none are counted unless a service does. */
  fun hasExceededQuota(): Boolean = false
}

/** A transform asked of a [TransformService]. */
sealed class TransformRequest {
  /** Puts a code block of an answer into the project. */
  class IntegrateCodeBlock : TransformRequest()

  /** Rewrites the code at the carets of [fileContext] as [query] says. */
  class Custom(val query: String, val fileContext: FileContext) : TransformRequest()
}

/** What a transform produced: [code], from [input] as [query] said. */
class TransformResult(val query: String, val input: String, val code: String)

/** How a transform session ended, for the service's records. */
class TransformSessionReport
