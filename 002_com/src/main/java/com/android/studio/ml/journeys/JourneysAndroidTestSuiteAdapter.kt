/*
 * Relays instrumented test events for one journey file into JourneysEditorViewModel. Only test
 * cases whose class name equals the file name without extension are used. Each case's method name
 * picks the first matching action in a given status, which is marked started and then finished
 * with a status and any reported artifacts. Suite-level, schedule and rerun events are ignored.
 */
package com.android.studio.ml.journeys

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.journeys.view.JourneysEditorViewImpl
import com.android.tools.idea.testartifacts.instrumented.testsuite.api.AndroidTestResultListener
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidDevice
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestCase
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestCaseResult
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestSuite
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.JourneyActionArtifacts
import com.intellij.openapi.vfs.VirtualFile

@StabilityInferred(parameters = 0)
class JourneysAndroidTestSuiteAdapter(
  private val file: VirtualFile,
  private val model: JourneysEditorViewModel,
) : AndroidTestResultListener {
  override fun onTestSuiteScheduled(device: AndroidDevice) {}

  override fun onTestSuiteStarted(device: AndroidDevice, testSuite: AndroidTestSuite) {}

  override fun onTestCaseStarted(
    device: AndroidDevice,
    testSuite: AndroidTestSuite,
    testCase: AndroidTestCase,
  ) {
    if (!isApplicableTestCase(testCase)) {
      return
    }

    // Only actions in status NONE are requested. If the model finds none, the event is dropped.
    val latestAction =
      model.findFirstAction(
        testCase.methodName,
        setOf(JourneysEditorViewImpl.TestStatus.NONE),
      ) ?: return
    model.onTestStarted(latestAction.index)
  }

  override fun onTestCaseFinished(
    device: AndroidDevice,
    testSuite: AndroidTestSuite,
    testCase: AndroidTestCase,
  ) {
    if (!isApplicableTestCase(testCase)) {
      return
    }

    // LOADING and NONE are both accepted, so an action can still be finished if its start event
    // never marked it LOADING.
    val latestAction =
      model.findFirstAction(
        testCase.methodName,
        setOf(JourneysEditorViewImpl.TestStatus.LOADING, JourneysEditorViewImpl.TestStatus.NONE),
      ) ?: return
    model.onTestFinished(latestAction.index, testCase.result.toTestStatus())
    // Artifacts are reported after the status, against the same action index.
    JourneyActionArtifacts.parseFromAdditionalTestArtifacts(testCase.additionalTestArtifacts)
      .forEach { model.onArtifactReported(latestAction.index, it) }
  }

  override fun onTestSuiteFinished(device: AndroidDevice, testSuite: AndroidTestSuite) {}

  override fun onRerunScheduled(device: AndroidDevice) {}

  private fun isApplicableTestCase(testCase: AndroidTestCase): Boolean {
    // For example, the file Login.xml has the name Login, so only test cases whose className is
    // exactly Login apply.
    return testCase.className == file.nameWithoutExtension
  }

  /**
   * The when has no else branch, so a new AndroidTestCaseResult value stops compilation until it
   * is mapped. IN_PROGRESS shows as LOADING.
   */
  private fun AndroidTestCaseResult.toTestStatus(): JourneysEditorViewImpl.TestStatus {
    return when (this) {
      AndroidTestCaseResult.PASSED -> JourneysEditorViewImpl.TestStatus.PASSED
      AndroidTestCaseResult.FAILED -> JourneysEditorViewImpl.TestStatus.FAILED
      AndroidTestCaseResult.SKIPPED -> JourneysEditorViewImpl.TestStatus.SKIPPED
      AndroidTestCaseResult.IN_PROGRESS -> JourneysEditorViewImpl.TestStatus.LOADING
      AndroidTestCaseResult.CANCELLED -> JourneysEditorViewImpl.TestStatus.CANCELLED
      AndroidTestCaseResult.SCHEDULED -> JourneysEditorViewImpl.TestStatus.SCHEDULED
    }
  }
}
