// Stand-in for the host's model of instrumented-test results: the device a suite runs on, the suite, and each test
// case with its result and the extra artifacts it reported.
package com.android.tools.idea.testartifacts.instrumented.testsuite.model

class AndroidDevice

class AndroidTestSuite

class AndroidTestCase(
  val className: String,
  val methodName: String,
  var result: AndroidTestCaseResult = AndroidTestCaseResult.SCHEDULED,
  val additionalTestArtifacts: MutableMap<String, String> = mutableMapOf(),
)

enum class AndroidTestCaseResult { PASSED, FAILED, SKIPPED, IN_PROGRESS, CANCELLED, SCHEDULED }
