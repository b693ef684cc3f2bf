/*
 * Builds, for an artifacts list, a composable that takes an index and shows that entry in a
 * compact, full-height results view.
 */
package com.android.studio.ml.journeys.view

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.JourneyActionArtifacts
import com.android.tools.idea.testartifacts.instrumented.testsuite.view.JourneysResultsViewCompact

/**
 * Composable that renders a single [JourneyActionArtifacts] entry
 * inside the results popup.
 */
private val ResultsPopupArtifactItem = { artifacts: List<JourneyActionArtifacts> ->
  @Composable { index: Int ->
    val artifact = artifacts[index]
    // The index and the total count are passed so the view can place this entry within the list.
    JourneysResultsViewCompact(modifier = Modifier.fillMaxHeight(), artifact, index, artifacts.size)
  }
}
