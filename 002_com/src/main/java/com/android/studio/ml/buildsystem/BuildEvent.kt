/*
 * Models the outcomes a build can report as a closed set: a positioned error message, a line of
 * console output, the final success flag, or an exception that stopped the build.
 */
package com.android.studio.ml.buildsystem

import com.intellij.build.FilePosition
import com.intellij.build.events.MessageEvent

sealed interface BuildEvent {
    data class Error(val path: String, val message: String, val severity: MessageEvent.Kind, private val filePosition: FilePosition) : BuildEvent
    data class Output(val text: String, val isStdOut: Boolean) : BuildEvent
    data class Finished(val isSuccessful: Boolean): BuildEvent
    data class Failed(val e: Exception) : BuildEvent
}
