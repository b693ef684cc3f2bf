/*
 * Toolbar action that starts or stops recording user journeys on a running Android device and
 * feeds the recorded text into a journeys editor. update picks visibility, label, icon and enabled
 * state from two feature flags, the project, Gemini availability and the RecorderService running
 * state. actionPerformed takes the preview of the focused JourneysSplitEditor and hands the
 * companion a callback that adds each received string as a new action. The companion resolves the
 * run configuration, device and application ID in order, then starts the service with a fresh
 * output directory when it is stopped, or stops it when it is running.
 */
package com.android.studio.ml.journeys.recorder

import androidx.compose.runtime.internal.StabilityInferred
import com.android.adblib.connectedDevicesTracker
import com.android.adblib.isOnline
import com.android.adblib.serialNumber
import com.android.studio.ml.journeys.JourneysEditor
import com.android.studio.ml.journeys.JourneysSplitEditor
import com.android.studio.ml.journeys.recorder.RecorderService.Companion.RunningState
import com.android.tools.idea.adblib.AdbLibService
import com.android.tools.idea.execution.common.AndroidExecutionTarget
import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.android.tools.idea.studiobot.StudioBot
import com.intellij.execution.ExecutionTargetManager
import com.intellij.execution.RunManager
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import icons.StudioIcons
import java.io.File
import java.nio.file.Path

@StabilityInferred(parameters = 1)
class RecordAction : AnAction() {

  /**
   * The action is hidden unless both the execution and recording flags are on. After that it is
   * always visible, and only its enabled state changes with project, Gemini and recorder state.
   */
  override fun update(e: AnActionEvent) {
    if (!StudioFlags.JOURNEYS_WITH_GEMINI_EXECUTION.get() ||
        !StudioFlags.JOURNEYS_WITH_GEMINI_RECORDING.get()
    ) {
      e.presentation.setEnabledAndVisible(false)
      return
    }
    e.presentation.setEnabledAndVisible(true)
    e.presentation.icon = StudioIcons.Profiler.Toolbar.RECORD
    val project = e.project
    if (project == null) {
      e.presentation.isEnabled = false
      e.presentation.text = "Record Journeys"
      e.presentation.description = "No project detected"
      return
    }
    if (!StudioBot.getInstance().isAvailable) {
      e.presentation.isEnabled = false
      e.presentation.text = "Record Journeys"
      e.presentation.description = "Gemini not enabled and signed in"
      return
    }
    e.presentation.isEnabled = true
    val service = RecorderService.getInstance(project)
    // Any state other than RUNNING or STOPPED is shown as a stop in progress and disabled, so no
    // click arrives while the service winds down.
    if (service.runningState.value == RunningState.RUNNING) {
      e.presentation.text = "Stop Journeys"
      e.presentation.description = "Stop Journeys with Gemini recording"
      e.presentation.icon = StudioIcons.Profiler.Toolbar.STOP_RECORDING
    } else if (service.runningState.value == RunningState.STOPPED) {
      e.presentation.text = "Record Journeys"
      e.presentation.description = "Start Journeys with Gemini recording"
      e.presentation.icon = StudioIcons.Profiler.Toolbar.RECORD
    } else {
      e.presentation.text = "Stopping Journeys"
      e.presentation.description = "Stopping Journeys with Gemini..."
      e.presentation.icon = StudioIcons.Profiler.Toolbar.STOP_SESSION
      e.presentation.isEnabled = false
    }
  }

  /**
   * BGT runs update off the UI thread, so update only reads state and sets presentation fields.
   */
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun actionPerformed(e: AnActionEvent) {
    if (!StudioFlags.JOURNEYS_WITH_GEMINI_RECORDING.get()) {
      return
    }
    val project = e.project ?: return
    val editor: JourneysEditor =
      (e.getData(PlatformCoreDataKeys.FILE_EDITOR) as? JourneysSplitEditor)?.preview ?: return
    // Each string passed to the callback becomes a new action in the editor's preview.
    actionPerformed(project) { editor.listener.addNewActionWithText(it) }
  }

  companion object {

    /**
     * The checks run in a fixed order: selected run configuration, Android execution target,
     * online connected device, then application ID from that configuration. If one fails, it posts
     * a warning and returns before the service is touched.
     */
    fun actionPerformed(project: Project, appendMethod: (String) -> Unit) {
      if (!StudioFlags.JOURNEYS_WITH_GEMINI_RECORDING.get()) {
        return
      }
      val runnerConfig =
        RunManager.getInstance(project).selectedConfiguration?.configuration ?: run {
          notify(project, "Invalid configuration selected", NotificationType.WARNING)
          return
        }

      val devices =
        (ExecutionTargetManager.getInstance(project).activeTarget as? AndroidExecutionTarget)
          ?.runningDevices
          ?: run {
            notify(project, "No device selected", NotificationType.WARNING)
            return
          }
      // Only the first running device of the target is used. It must match, by serial number, a
      // device that adb currently tracks as online.
      val device =
        devices.firstOrNull()?.let {
          AdbLibService.getSession(project)
            .connectedDevicesTracker
            .connectedDevices
            .value
            .find { d -> d.serialNumber == it.serialNumber && d.isOnline }
        }
          ?: run {
            notify(project, "Device not running", NotificationType.WARNING)
            return
          }

      val packageName =
        ProjectSystemUtil.getProjectSystem(project).getApplicationIdProvider(runnerConfig)?.packageName
          ?: run {
            notify(project, "Invalid application ID", NotificationType.WARNING)
            return
          }

      val service = RecorderService.getInstance(project)

      if (service.runningState.value == RunningState.STOPPED) {
        // Each start gets its own directory, e.g.
        // <temp>/journeys.with.gemini/com.example.app/emulator-5554/<current millis>, which is
        // created together with its parents.
        val outputDirectory =
          File(
              Path.of(
                  FileUtil.getTempDirectory(),
                  "journeys.with.gemini",
                  packageName,
                  device.serialNumber,
                  System.currentTimeMillis().toString(),
                )
                .toString()
            )
            .apply { mkdirs() }
        service.start(appendMethod, device, outputDirectory)
      } else if (service.runningState.value == RunningState.RUNNING) {
        // In any other state the click does nothing.
        RecorderService.getInstance(project).stop()
      }
    }

    /**
     * If no notification group named Gemini is registered, the null-checked calls drop the message
     * without an error.
     */
    private fun notify(project: Project, content: String, notificationType: NotificationType) {
      NotificationGroup.findRegisteredGroup("Gemini")
        ?.createNotification("Journeys with Gemini", content, notificationType)
        ?.notify(project)
    }
  }
}
