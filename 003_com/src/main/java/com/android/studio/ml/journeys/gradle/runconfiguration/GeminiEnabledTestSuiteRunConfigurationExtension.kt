package com.android.studio.ml.journeys.gradle.runconfiguration

import com.intellij.openapi.util.Key

/** Options of a Gradle test-suite run that uses Gemini, each kept as the run configuration's user data. */
object GeminiEnabledTestSuiteRunConfigurationExtension {
  enum class BooleanOptions {
    /** The run hands the signed-in account's Gemini access token to Gradle ([GeminiEnabledTestSuiteTaskManager]). */
    FORWARD_STUDIO_GEMINI_ACCESS_TOKEN;

    val userDataKey: Key<Boolean> = Key.create(name)
  }
}
