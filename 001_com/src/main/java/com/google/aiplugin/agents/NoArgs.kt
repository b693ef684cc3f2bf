package com.google.aiplugin.agents

/**
 * Represents a tool does not expect any arguments. Can be reused for all tools that do not accept
 * any arguments.
 */
public object NoArgs
