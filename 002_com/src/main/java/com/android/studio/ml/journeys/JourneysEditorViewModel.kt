/*
 * Holds the Compose state for an editor of one journey XML file: the journey's name, description
 * and ordered action list, plus a test result for each action during runs. refreshData parses the
 * file under read actions and replaces the state. Editing calls rewrite the action list. The run
 * callbacks update testResults, which is keyed by ActionData, and only while a run is active and
 * not cancelled by a reset. Derived states compute whether the run button is enabled and its
 * tooltip from the run token, the module, indexing and the list's emptiness.
 */
package com.android.studio.ml.journeys

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import com.android.annotations.concurrency.WorkerThread
import com.android.studio.ml.journeys.recorder.RecorderService
import com.android.studio.ml.journeys.run.JourneysRunToken
import com.android.studio.ml.journeys.view.JourneysEditorViewImpl
import com.android.tools.idea.projectsystem.AndroidProjectSystem
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.JourneyActionArtifacts
import com.intellij.openapi.application.readAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.psi.xml.XmlFile
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.intellij.util.xml.DomManager
import org.jetbrains.android.util.AndroidBundle

@StabilityInferred(parameters = 0)
class JourneysEditorViewModel(
  private val project: Project,
  private val file: VirtualFile,
  private val token: JourneysRunToken<AndroidProjectSystem>?,
) {
  var module: MutableState<Module?> = mutableStateOf(null)
  var isLoading: MutableState<Boolean> = mutableStateOf(true)
  var syncErrorMessage: MutableState<String?> = mutableStateOf(null)
  var name: MutableState<String> = mutableStateOf("")
  var description: MutableState<String> = mutableStateOf("")

  val actionValueList =
    mutableStateOf<List<JourneysEditorViewImpl.ActionData>>(listOf())

  var lastDataRefresh: MutableLongState = mutableLongStateOf(0)

  val testResults =
    mutableStateOf<Map<JourneysEditorViewImpl.ActionData, JourneysEditorViewImpl.TestResult>>(
      mapOf(),
    )

  val isRunning = mutableStateOf(false)
  var recorderRunningState =
    RecorderService.getInstance(project).runningState

  val selectedPromptIndex = mutableStateOf<Int?>(null)
  private val isProjectIndexing = mutableStateOf(false)

  /**
   * Enabled only when all four conditions hold. The tooltip below checks the same conditions in
   * the same order.
   */
  val isRunButtonEnabled: State<Boolean> = derivedStateOf {
    token != null &&
      module.value != null &&
      !isProjectIndexing.value &&
      actionValueList.value.isNotEmpty()
  }

  /**
   * The first failing condition picks the message. For example, if the token and the module are
   * both null, the build message is shown.
   */
  val runButtonTooltipText: State<String> = derivedStateOf {
    when {
      token == null ->
        AndroidBundle.message(
          "android.journeys.editor.toolbar.run.button.tooltip.disabled.build",
        )
      module.value == null ->
        AndroidBundle.message(
          "android.journeys.editor.toolbar.run.button.tooltip.disabled.module",
        )
      isProjectIndexing.value ->
        AndroidBundle.message(
          "android.journeys.editor.toolbar.run.button.tooltip.disabled.indexing",
        )
      actionValueList.value.isEmpty() ->
        AndroidBundle.message(
          "android.journeys.editor.toolbar.run.button.tooltip.disabled.empty",
        )
      else ->
        AndroidBundle.message(
          "android.journeys.editor.toolbar.run.button.tooltip.enabled",
        )
    }
  }

  /**
   * Set to true by resetTestResults and back to false only in onRunStarted. If the list is reset
   * mid-run, for example by moving an action, callbacks for the rest of that run are dropped.
   */
  private var shouldIgnoreTestData = false

  /**
   * True if any action has an artifact or a status other than NONE, so it is false right after
   * resetTestResults.
   */
  val hasTestResults: State<Boolean> = derivedStateOf {
    testResults.value.values.any {
      it.artifacts.isNotEmpty() ||
        it.testStatus != JourneysEditorViewImpl.TestStatus.NONE
    }
  }

  @WorkerThread
  suspend fun refreshData() {
    // Clears an earlier error before reloading. Because the message has just been set to null,
    // isLoading evaluates to false here.
    if (syncErrorMessage.value != null) {
      syncErrorMessage.value = null
      isLoading.value = syncErrorMessage.value != null
    }
    // The PSI lookup needs the read lock. A missing file or a non-XML file yields null and is
    // reported as a loading error.
    val xmlFile = readAction {
      PsiManager.getInstance(project).findFile(file) as? XmlFile
    }
    if (xmlFile == null) {
      syncErrorMessage.value =
        AndroidBundle.message("android.journeys.editor.error.loading.file")
      isLoading.value = false
      return
    }
    // Parsing also reads the DOM, so it runs inside a read action as parseJourneyFromXml requires.
    val journeyModel =
      readAction {
        parseJourneyFromXml(xmlFile)
      }

    if (journeyModel == null) {
      syncErrorMessage.value =
        AndroidBundle.message("android.journeys.editor.error.parsing.file")
      isLoading.value = false
      return
    }

    resetJourneyState(journeyModel)
    isLoading.value = false
  }

  data class JourneyModel(
    val name: String?,
    val description: String?,
    val actions: List<JourneysEditorViewImpl.ActionData>,
  )

  @RequiresReadLock
  private fun parseJourneyFromXml(xmlFile: XmlFile): JourneyModel? {
    /**
     * Returns null when the file has no JourneyDomElement root. That is reported as a parsing
     * error rather than as an empty journey.
     */
    val journeyDom =
      DomManager.getDomManager(project)
        .getFileElement(xmlFile, JourneyDomElement::class.java)
        ?.rootElement ?: return null
    val name = journeyDom.getName().value ?: ""
    val description = journeyDom.getDescription().value ?: ""

    /**
     * Each action's index is its position, counted from 0, and its text is trimmed of surrounding
     * whitespace.
     */
    val actions =
      journeyDom.getActions().items.mapIndexed { index, action ->
        JourneysEditorViewImpl.ActionData(
          index = index,
          action = JourneysEditorViewImpl.Action.ACTION,
          value = action.value.trim(),
        )
      }
    return JourneyModel(name, description, actions)
  }

  private fun resetJourneyState(journeyModel: JourneyModel) {
    name.value = journeyModel.name ?: ""
    description.value = journeyModel.description ?: ""
    val oldActionsList = actionValueList.value
    // Results are kept when the parsed list equals the current one, so refreshing an unchanged
    // file preserves the test statuses. Any difference replaces the list and clears the results.
    if (oldActionsList != journeyModel.actions) {
      actionValueList.value = journeyModel.actions
      resetTestResults()
    }
    // Updated on every successful parse, even when nothing changed.
    lastDataRefresh.longValue = System.currentTimeMillis()
  }

  @WorkerThread
  fun onModuleLoaded(module: Module) {
    this.module.value = module
  }

  @WorkerThread
  fun appendActionData(text: String) {
    // The new action's index is the current size; for example, a list of 3 gets index 3.
    // testResults is not updated here, so the new action has no entry and status and artifact
    // callbacks skip it until the next reset.
    val newIndex = actionValueList.value.size
    actionValueList.value =
      actionValueList.value +
        JourneysEditorViewImpl.ActionData(
          newIndex,
          JourneysEditorViewImpl.Action.ACTION,
          text,
        )
  }

  @WorkerThread
  fun moveActionData(prevIndex: Int, newIndex: Int) {
    val newList = actionValueList.value.toMutableList()
    // The item is removed first and then inserted into the shortened list. An index out of range
    // throws.
    val value = newList.removeAt(prevIndex)
    newList.add(newIndex, value)
    actionValueList.value = newList
    // Results are keyed by action, so reordering clears them.
    resetTestResults()
  }

  @WorkerThread
  fun removeActionData(index: Int) {
    val list = actionValueList.value.toMutableList()
    list.removeAt(index)
    actionValueList.value = list
    resetTestResults()
  }

  @WorkerThread
  suspend fun onRunStarted() {
    // Reloads first so the results are keyed by the file's current actions. resetTestResults sets
    // the ignore flag and clears isRunning, so both flags are set only after it.
    refreshData()
    resetTestResults()

    shouldIgnoreTestData = false
    isRunning.value = true
  }

  fun onRunFinished() {
    isRunning.value = false
  }

  fun onTestStarted(promptIndex: Int) {
    // Callbacks that arrive outside a run, or after a reset during a run, are ignored.
    if (!shouldIgnoreTestData && isRunning.value) {
      setTestStatus(promptIndex, JourneysEditorViewImpl.TestStatus.LOADING)
    }
  }

  fun onTestFinished(
    promptIndex: Int,
    testStatus: JourneysEditorViewImpl.TestStatus,
  ) {
    if (!shouldIgnoreTestData && isRunning.value) {
      setTestStatus(promptIndex, testStatus)
    }
  }

  fun onArtifactReported(stepIndex: Int, artifact: JourneyActionArtifacts) {
    if (!shouldIgnoreTestData && isRunning.value) {
      // stepIndex indexes the current list and throws if it is out of range. An action without a
      // result entry is skipped.
      val action = actionValueList.value[stepIndex]
      val result = testResults.value[action] ?: return
      val newTestResult =
        result.copy(artifacts = result.artifacts + artifact)
      // A new map is assigned instead of mutating the old one, so the state registers a change.
      testResults.value = testResults.value.toMutableMap().also {
        it[action] = newTestResult
      }
    }
  }

  fun onPromptSelected(promptIndex: Int?) {
    selectedPromptIndex.value = promptIndex
  }

  fun resetTestResults() {
    shouldIgnoreTestData = true
    isRunning.value = false
    testResults.value =
      actionValueList.value.associateWith {
        JourneysEditorViewImpl.TestResult(
          testStatus = JourneysEditorViewImpl.TestStatus.NONE,
          artifacts = listOf(),
        )
      }
  }

  /**
   * Returns the earliest action whose text matches and whose current status is in the given set,
   * or null if none matches.
   */
  fun findFirstAction(
    text: String,
    anyOfStatus: Set<JourneysEditorViewImpl.TestStatus>,
  ): JourneysEditorViewImpl.ActionData? =
    actionValueList.value.firstOrNull {
      it.value == text &&
        anyOfStatus.contains(testResults.value[it]?.testStatus)
    }

  fun setIsProjectIndexing(isProjectIndexing: Boolean) {
    // Feeds isRunButtonEnabled and runButtonTooltipText.
    this@JourneysEditorViewModel.isProjectIndexing.value = isProjectIndexing
  }

  private fun setTestStatus(
    promptIndex: Int,
    testStatus: JourneysEditorViewImpl.TestStatus,
  ) {
    // Like onArtifactReported: an index out of range throws, and an action with no entry is left
    // unchanged.
    val action = actionValueList.value[promptIndex]
    val result = testResults.value[action] ?: return
    val newTestResult = result.copy(testStatus = testStatus)
    testResults.value = testResults.value.toMutableMap().also {
      it[action] = newTestResult
    }
  }
}
