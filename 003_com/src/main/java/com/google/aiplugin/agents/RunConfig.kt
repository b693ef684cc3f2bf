package com.google.aiplugin.agents

/** The limits of one run of an agent: at most [maxLlmCalls] calls to the model. */
class RunConfig(val maxLlmCalls: Int = Int.MAX_VALUE)
