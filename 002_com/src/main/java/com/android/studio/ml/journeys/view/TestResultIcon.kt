/*
 * Draws a 16 dp status marker for a test: a spinner while loading, an icon for finished outcomes,
 * and a blank spacer otherwise.
 */
package com.android.studio.ml.journeys.view

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.studio.ml.journeys.view.JourneysEditorViewImpl.TestStatus
import com.android.studio.ml.journeys.view.JourneysEditorViewImpl.TestStatus.CANCELLED
import com.android.studio.ml.journeys.view.JourneysEditorViewImpl.TestStatus.FAILED
import com.android.studio.ml.journeys.view.JourneysEditorViewImpl.TestStatus.LOADING
import com.android.studio.ml.journeys.view.JourneysEditorViewImpl.TestStatus.NONE
import com.android.studio.ml.journeys.view.JourneysEditorViewImpl.TestStatus.PASSED
import com.android.studio.ml.journeys.view.JourneysEditorViewImpl.TestStatus.SCHEDULED
import com.android.studio.ml.journeys.view.JourneysEditorViewImpl.TestStatus.SKIPPED
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.icons.AllIconsKeys

@Composable
fun TestResultIcon(testResult: TestStatus) {
  // With every TestStatus constant listed, this when is exhaustive, so adding a constant fails to
  // compile until a branch for it is added here.
  when (testResult) {
    LOADING -> CircularProgressIndicator(Modifier.size(16.dp))
    PASSED -> Icon(AllIconsKeys.General.GreenCheckmark, "Test Passed", Modifier.size(16.dp))
    FAILED ->
      Icon(AllIconsKeys.RunConfigurations.TestFailed, "Test Failed", Modifier.size(16.dp))
    // The spacer takes the same 16 dp as the icons, so a row keeps its width whether or not a
    // marker is shown.
    NONE -> Spacer(Modifier.size(16.dp))
    // Cancelled runs reuse the terminated-test icon.
    CANCELLED ->
      // TODO: Use a suitable icon for cancelled tests
      Icon(AllIconsKeys.RunConfigurations.TestTerminated, "Test Cancelled", Modifier.size(16.dp))
    SKIPPED ->
      Icon(AllIconsKeys.RunConfigurations.TestSkipped, "Test Skipped", Modifier.size(16.dp))
    // A scheduled test shows no marker; only LOADING shows the spinner.
    SCHEDULED -> {
      Spacer(Modifier.size(16.dp))
    }
  }
}
