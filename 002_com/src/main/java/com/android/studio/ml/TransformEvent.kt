package com.android.studio.ml

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.time.Duration

/** Events of code transforms. */
sealed class TransformEvent {
  /** A transform of [file] was asked for, with [contextLength] characters of context. */
  data class Request(val file: VirtualFile, val project: Project, val contextLength: Int) : TransformEvent()

  /** [count] suggestions came back after [latency]. */
  data class SuccessResponse(val metadata: SmlMetadata, val latency: Duration, val count: Int) : TransformEvent()
}
