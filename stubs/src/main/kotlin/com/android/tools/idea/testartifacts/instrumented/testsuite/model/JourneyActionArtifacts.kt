// Stand-in for the host's journey test artifacts: what one run of a journey action left (its screenshot path).
package com.android.tools.idea.testartifacts.instrumented.testsuite.model

data class JourneyActionArtifacts(val screenshotImage: String?)
