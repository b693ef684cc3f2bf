// Stand-in for the host's options of a Gradle run configuration's tests, each kept as the configuration's user data.
package com.android.tools.idea.testartifacts.testsuite

import com.intellij.openapi.util.Key

object GradleRunConfigurationExtension {
  enum class BooleanOptions {
    SHOW_TEST_RESULT_IN_ANDROID_TEST_SUITE_VIEW;

    private val key = Key.create<Boolean>(name)

    fun getUserDataKey() = key
  }
}
