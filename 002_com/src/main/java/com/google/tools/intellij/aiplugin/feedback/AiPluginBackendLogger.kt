package com.google.tools.intellij.aiplugin.feedback

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.RollingFileHandler

import java.nio.file.Paths

class AiPluginBackendLogger private constructor() {
  companion object {
    /**
     * The private constructor makes this the only instance, so the handler setup in init runs
     * once.
     */
    val INSTANCE = AiPluginBackendLogger()
    const val BACKEND_LOG_FILE_NAME = "aiplugin-backend.log"
    const val BACKEND_LOG_ROLLING_FILE_NAME = "aiplugin-backend.1.log"
  }

  private val defaultLogger: Logger = Logger.getInstance(AiPluginBackendLogger::class.java)
  /**
   * java.util.logging loggers are shared by name, so any other user of this name gets these
   * handlers.
   */
  private val logger = java.util.logging.Logger.getLogger(BACKEND_LOG_FILE_NAME)

  init {
    // Remove existing handlers.
    // This may be shared across multiple instances of AiPluginBackendLogger.
    for (handler in logger.handlers) {
      logger.removeHandler(handler)
    }

    // Setup the logger with a rolling file handler.
    // Maximum size is 5 MB for each log file with a count of 1, i.e. the maximum allowed size is 10 MB.
    val logPath = PathManager.getLogPath()
    val path = Paths.get(logPath, BACKEND_LOG_FILE_NAME)
    logger.addHandler(RollingFileHandler(path, 5 * 1024 * 1024, 1, true))

    // Disable sending of log records to the parent handlers.
    logger.useParentHandlers = false
  }

  fun info(msg: String) {
    logMessage(msg) { s -> logger.info(s) }
  }

  fun warn(msg: String, t: Throwable) {
    logMessage("$msg\n${t.stackTraceToString()}") { s -> logger.warning(s) }
  }

  /**
   * Failures while writing the backend log go to the IDE log and are not rethrown to info or warn
   * callers.
   */
  private fun logMessage(msg: String, logFunction: (String) -> Unit) {
    try {
      logFunction.invoke(msg)
    } catch (t: Throwable) {
      // Fall back to using the main logger.
      defaultLogger.info("Error when logging to ${BACKEND_LOG_FILE_NAME}: $t")
    }
  }
}
