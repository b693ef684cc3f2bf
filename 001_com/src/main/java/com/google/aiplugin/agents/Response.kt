package com.google.aiplugin.agents

/**
 * Represents a response to a [Tool.handle] call.
 */
public data class Response(val status: String? = null, val error: String? = null)
