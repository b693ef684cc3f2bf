package com.android.tools.idea.studiobot

/** How a model call ended, in the terms of an RPC status: its [code] and an optional [description]. */
data class Status(val code: Code, val description: String? = null) {
  enum class Code { OK, CANCELLED, UNKNOWN, INVALID_ARGUMENT, DEADLINE_EXCEEDED, NOT_FOUND, ALREADY_EXISTS, PERMISSION_DENIED, RESOURCE_EXHAUSTED, FAILED_PRECONDITION, ABORTED, OUT_OF_RANGE, UNIMPLEMENTED, INTERNAL, UNAVAILABLE, DATA_LOSS, UNAUTHENTICATED }

  companion object {
    val UNKNOWN = Status(Code.UNKNOWN)
  }
}

/** A model call that failed with [status]. */
class StatusRuntimeException(val status: Status) : RuntimeException(listOfNotNull(status.code.name, status.description).joinToString(": "))
