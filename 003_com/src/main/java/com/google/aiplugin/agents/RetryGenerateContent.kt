package com.google.aiplugin.agents

/**
 * Whether a failed request for content is asked again: at most [RunConfig.maxLlmCalls] calls in
 * all, and only for a failure that is not a cancellation.
 */
fun shouldRetryGenerateContent(runConfig: RunConfig, cause: Throwable, attempt: Long): Boolean =
  cause !is kotlinx.coroutines.CancellationException && attempt + 1 < minOf(runConfig.maxLlmCalls.toLong(), MAX_GENERATE_CONTENT_ATTEMPTS)

/** The most times one request for content is sent. */
const val MAX_GENERATE_CONTENT_ATTEMPTS = 3L
