package com.android.studio.ml.journeys.recorder

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Records journey steps from a running device; the journeys editor reads whether a recording runs. */
@Service(Service.Level.PROJECT)
class RecorderService {
  val runningState: StateFlow<RunningState> = MutableStateFlow(RunningState.STOPPED)

  companion object {
    fun getInstance(project: Project): RecorderService = project.service()

    enum class RunningState { RUNNING, STOPPING, STOPPED }
  }
}
