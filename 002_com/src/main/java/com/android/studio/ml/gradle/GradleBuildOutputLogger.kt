package com.android.studio.ml.gradle

import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener

/**
 * Wrapper to capture the build output so it can be read and digested in memory.
 */
internal class GradleBuildOutputLogger : ExternalSystemTaskNotificationListener {

  val stdOut: StringBuilder = StringBuilder()

  val stdErr: StringBuilder = StringBuilder()

  /**
   * Output is appended per stream in arrival order. StringBuilder is not synchronized, so read it
   * after the build completes.
   */
  override fun onTaskOutput(id: ExternalSystemTaskId, text: String, isStdOut: Boolean) {
    if (isStdOut) {
      stdOut.append(text)
    } else {
      stdErr.append(text)
    }
  }
}
