// Stand-in for the host's listener of instrumented-test results. A run of a test suite tells the listeners subscribed
// on the project's TOPIC; here no device runs instrumented tests, so only tests publish on it.
package com.android.tools.idea.testartifacts.instrumented.testsuite.api

import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidDevice
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestCase
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestSuite
import com.intellij.util.messages.Topic

interface AndroidTestResultListener {
  fun onTestSuiteScheduled(device: AndroidDevice)
  fun onTestSuiteStarted(device: AndroidDevice, testSuite: AndroidTestSuite)
  fun onTestCaseStarted(device: AndroidDevice, testSuite: AndroidTestSuite, testCase: AndroidTestCase)
  fun onTestCaseFinished(device: AndroidDevice, testSuite: AndroidTestSuite, testCase: AndroidTestCase)
  fun onTestSuiteFinished(device: AndroidDevice, testSuite: AndroidTestSuite)
  fun onRerunScheduled(device: AndroidDevice)

  companion object {
    @JvmField val TOPIC = Topic.create("android test results", AndroidTestResultListener::class.java)
  }
}
