package com.google.aiplugin.agents.logs

/** Records what one agent does in its runs: each turn of the model, each tool call and its response. */
fun interface AgentLogger {
  fun log(event: String)
}
