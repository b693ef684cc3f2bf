/*
 * Wraps an IntelliJ Logger so each message it passes on starts with a fixed prefix of key-value
 * pairs, while level checks and level changes go straight to the wrapped logger.
 */
package com.android.studio.ml.journeys.view.compose

import com.intellij.openapi.diagnostic.Logger

/** This logger with each message led by the [values] as "[key=value, ...] ". */
fun Logger.withPrefix(values: Map<String, String>): Logger {
  // Entries print as key=value, so mapOf("id" to "7") gives "[id=7] "; an empty map still gives
  // "[] ".
  val prefix = values.entries.joinToString(", ", "[", "] ")
  val base = this
  return object : Logger() {
    override fun isDebugEnabled() = base.isDebugEnabled
    override fun isTraceEnabled() = base.isTraceEnabled
    override fun trace(message: String?) = base.trace(prefix + message)
    override fun debug(message: String?, t: Throwable?) = base.debug(prefix + message, t)
    override fun info(message: String?, t: Throwable?) = base.info(prefix + message, t)
    override fun warn(message: String?, t: Throwable?) = base.warn(prefix + message, t)
    override fun error(message: String?, t: Throwable?, vararg details: String?) = base.error(prefix + message, t, *details)
    override fun setLevel(level: org.apache.log4j.Level) = base.setLevel(level)
  }
}

/**
 * Without its own JVM name this would clash with the extension above, which compiles to the same
 * static signature.
 */
@JvmName("withPrefixOf")
fun withPrefix(logger: Logger, values: Map<String, String>): Logger = logger.withPrefix(values)
