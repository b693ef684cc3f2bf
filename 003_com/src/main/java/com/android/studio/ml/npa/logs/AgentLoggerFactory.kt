package com.android.studio.ml.npa.logs

import com.google.aiplugin.agents.logs.AgentLogger
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.util.Disposer
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.annotations.TestOnly

/**
 * A factory for creating and managing multiple AgentLogger instances, each tied to a unique
 * session ID (potentially user-defined or auto-generated).
 */
class AgentLoggerFactory private constructor() {

  companion object {
    val instance = AgentLoggerFactory()
  }

  private val sessionLoggers = ConcurrentHashMap<String, SessionLogger>()
  /**
   * When null, logs go under the IDE log directory.
   */
  private var baseLogPathForTesting: Path? = null

  @TestOnly
  fun setBaseLogPathForTesting(path: Path?) {
    baseLogPathForTesting = path
  }

  /**
   * Starts a new logging session. Returns the session ID being used (either provided or
   * generated).
   * @param parentDisposable A disposable whose disposal ends the session
   * @param sessionId Optional session ID. If not provided, one will be auto-generated
   * @param sessionPrefix Optional prefix for auto-generated session IDs (for easier filtering)
   * @return The session ID that will be used for this session
   */
  fun startSession(
      parentDisposable: Disposable,
      sessionId: String? = null,
      sessionPrefix: String = "agent_session",
  ): String {
    val idToUse = sessionId ?: generateSessionName(sessionPrefix)

    // An existing ID keeps its current logger, and only the first caller's disposable controls
    // when that session ends.
    sessionLoggers.computeIfAbsent(idToUse) { newSessionId ->
      val basePath = baseLogPathForTesting ?: Paths.get(PathManager.getLogPath())
      val newSessionLogger = SessionLogger(newSessionId, basePath)
      // Ensure the session is removed if its parent disposable is disposed
      Disposer.register(parentDisposable) { endSession(newSessionId) }
      newSessionLogger
    }

    return idToUse
  }

  /** Ends a logging session and removes it from the factory. */
  fun endSession(sessionId: String) {
    // Unknown or already-ended IDs do nothing, so disposal after a manual endSession is harmless.
    sessionLoggers.remove(sessionId)?.close()
  }

  /** Gets a specific agent's logger for a given session ID. */
  fun getLogger(
      agentName: String,
      sessionId: String,
  ): AgentLogger {
    // Throws if the session was never started or has already ended.
    val logger =
      sessionLoggers[sessionId] ?: throw IllegalStateException("Session not found for ID: $sessionId")

    return logger.getAgentLogger(agentName)
  }

  private fun generateSessionName(prefix: String): String {
    val timestamp = Instant.now().toEpochMilli()
    // Names take the form prefix_epochMillis_xxxx, the last part being the first four hex
    // characters of a random UUID.
    val uuid = UUID.randomUUID().toString().substring(0, 4)

    return "${prefix}_${timestamp}_$uuid"
  }
}
