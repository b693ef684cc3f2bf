package com.android.studio.ml

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.time.Duration

/** Events of code transforms; those of one transform share its [sessionId], [kind] and [phase]. */
sealed class TransformEvent {
  open val sessionId: String = ""
  open val kind: Kind = Kind.CUSTOM
  open val phase: Phase = Phase.INITIAL_TRANSFORM

  enum class Kind { CUSTOM, DOCUMENT, INTEGRATE_CODE_BLOCK, MULTIMODAL_COMPOSE_PREVIEW, GENERATE_COMPOSE_PREVIEW }

  enum class Phase { INITIAL_TRANSFORM, REFINE, REGENERATE }

  enum class ErrorCause { EMPTY_RESPONSE, INVALID_FORMAT, BACKEND_ERROR, CITATIONS_BLOCKED, RUNTIME_EXCEPTION }

  /** A citation found in an answer, and what was done about it. */
  data class CitationInfo(val action: Action, val type: Type) {
    enum class Action { CITE_INDIRECT, CITE_DIRECT, BLOCK }

    enum class Type { WEB, REMOTE_REPOSITORY, LOCAL_FILE }
  }

  /** A transform of [file] was asked for, with [contextLength] characters of context and [selectedLength] selected. */
  data class Request(val file: VirtualFile, val project: Project, val contextLength: Int, val selectedLength: Int = 0) : TransformEvent()

  /** [count] suggestions came back after [latency]. */
  data class SuccessResponse(
    val metadata: SmlMetadata,
    val latency: Duration,
    val count: Int,
    val citations: List<CitationInfo> = emptyList(),
  ) : TransformEvent()

  /** The transform failed for [cause], with [exceptionClass] and the server's [statusCode], if any. */
  data class ErrorResponse(
    override val sessionId: String,
    override val kind: Kind,
    override val phase: Phase,
    val cause: ErrorCause,
    val exceptionClass: Class<out Throwable>,
    val statusCode: Int? = null,
  ) : TransformEvent()

  data class TransformShown(override val sessionId: String, override val kind: Kind, override val phase: Phase, val metadata: SmlMetadata) : TransformEvent()

  data class TransformAccepted(override val sessionId: String, override val kind: Kind, override val phase: Phase, val metadata: SmlMetadata) : TransformEvent()

  data class TransformRejected(override val sessionId: String, override val kind: Kind, override val phase: Phase, val metadata: SmlMetadata) : TransformEvent()
}
