/*
 * Defines the chat, generation and event-reporting RPC deadlines, reads the three hourly rate
 * limits from AidaBackendFlags on each getRateLimits call, and detects test runs.
 */
@file:JvmName("AidaModelProviderKt")

package com.android.studio.ml.aida

import com.intellij.openapi.application.ApplicationManager
import kotlin.time.Duration.Companion.seconds

val CHAT_STREAM_DEADLINE = 100.seconds

val GENERATE_DEADLINE = 60.seconds

val REPORT_EVENT_DEADLINE = 10.seconds

fun getRateLimits(): RateLimits =
  RateLimits(
    completionsPerHour = AidaBackendFlags.completionsPerHour(),
    conversationsPerHour = AidaBackendFlags.conversationsPerHour(),
    generationsPerHour = AidaBackendFlags.generationsPerHour(),
  )

/**
 * True in IDE unit-test mode, or when the BAZEL_TEST environment variable is set to any value.
 */
internal fun isUnitTestMode(): Boolean =
  ApplicationManager.getApplication().isUnitTestMode || System.getenv("BAZEL_TEST") != null
