package com.android.studio.ml.journeys.recorder

import com.android.adblib.ConnectedDevice
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Records journey steps from a running device: the device's recorder sends each user gesture to the recorder port of
 * this machine (`sml.journeys.recorder.port`), and each becomes a step. The journeys editor reads whether a recording
 * runs.
 */
@Service(Service.Level.PROJECT)
class RecorderService {
  private val state = MutableStateFlow(RunningState.STOPPED)
  val runningState: StateFlow<RunningState> = state

  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private var consumer: TcpEventsConsumer? = null
  private var collector: Job? = null

  /** Starts reading [device]'s gestures; each is handed to [appendMethod] as the text of a new step. */
  fun start(appendMethod: (String) -> Unit, device: ConnectedDevice, outputDirectory: File) {
    val events = TcpEventsConsumer(Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT))
    consumer = events
    collector = scope.launch { events.flow().collect { appendMethod("${it.gesture} \"${it.component}\"") } }
    events.start()
    state.value = RunningState.RUNNING
  }

  fun stop() {
    state.value = RunningState.STOPPING
    collector?.cancel()
    consumer?.stop()
    consumer = null
    state.value = RunningState.STOPPED
  }

  companion object {
    const val PORT_PROPERTY = "sml.journeys.recorder.port"
    private const val DEFAULT_PORT = 9300

    fun getInstance(project: Project): RecorderService = project.service()

    enum class RunningState { RUNNING, STOPPING, STOPPED }
  }
}
