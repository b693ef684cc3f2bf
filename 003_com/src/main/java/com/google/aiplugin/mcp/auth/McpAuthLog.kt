/*
 * Hands MCP sign-in code one logger, by value, function or property.
 */
package com.google.aiplugin.mcp.auth

import com.intellij.openapi.diagnostic.Logger

/** The log of MCP sign-in. */
internal val LOG: Logger = Logger.getInstance("#com.google.aiplugin.mcp.auth")

internal fun getLogger(): Logger = LOG

/**
 * Java calls this getter logger().
 */
@get:JvmName("logger")
internal val logger: Logger get() = LOG
