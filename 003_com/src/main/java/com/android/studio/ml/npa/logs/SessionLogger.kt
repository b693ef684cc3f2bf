package com.android.studio.ml.npa.logs

import com.google.aiplugin.agents.logs.AgentLogger
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant

/** The log of session [id]: the file `agent_sessions/<id>.log` under [basePath], one line an event, named by the agent it is of. */
class SessionLogger(val id: String, basePath: Path) {
  private val writer = Files.createDirectories(basePath.resolve("agent_sessions")).resolve("$id.log").toFile().bufferedWriter()
  private var closed = false

  fun getAgentLogger(name: String) = AgentLogger { event ->
    synchronized(writer) { if (!closed) writer.append("${Instant.now()} [$name] $event\n").flush() }
  }

  fun close() = synchronized(writer) { closed = true; writer.close() }
}
