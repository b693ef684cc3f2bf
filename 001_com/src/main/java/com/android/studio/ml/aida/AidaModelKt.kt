/*
 * Converts thrown errors into the Studio Bot StatusRuntimeException type and declares size limits
 * for context files and log output.
 */
@file:JvmName("AidaModelKt")

package com.android.studio.ml.aida

import com.android.tools.idea.studiobot.Status
import com.android.tools.idea.studiobot.StatusRuntimeException

/**
 * gRPC exceptions go through toRpcStatusRuntimeException, and any other throwable becomes UNKNOWN.
 */
internal fun Throwable.asStatusRuntimeException(): StatusRuntimeException =
  when (this) {
    is aida.io.grpc.StatusRuntimeException -> toRpcStatusRuntimeException()
    else -> StatusRuntimeException(Status.UNKNOWN)
  }

/** Maximum number of characters to include in context files. */
const val MAX_CHARS_PER_CONTEXT_FILE: Int = 12000

private const val MAX_MESSAGE_SIZE_IN_LOG = 300

private const val MAX_FACT_SIZE_IN_LOG = 100
