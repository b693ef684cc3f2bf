// Stand-in for the host's journey result views: a screenshot, a carousel of items and one artifact's compact view.
package com.android.tools.idea.testartifacts.instrumented.testsuite.view

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.loadImageBitmap
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.JourneyActionArtifacts
import java.io.File
import org.jetbrains.jewel.ui.component.Text

/** The image at [path]; nothing when it cannot be read. */
@Composable
fun JourneyScreenshot(modifier: Modifier, path: String) {
  val image = remember(path) { runCatching { File(path).inputStream().use(::loadImageBitmap) }.getOrNull() } ?: return
  Image(image, path, modifier)
}

/** [items] side by side, each [itemWidthFraction] of the width, scrolled by [listState]. */
@Composable
fun Carousel(modifier: Modifier, items: Int, listState: LazyListState, contentPadding: PaddingValues?, itemWidthFraction: Int, content: @Composable (Int) -> Unit) =
  LazyRow(modifier, listState, contentPadding ?: PaddingValues()) {
    items(items) { Column(Modifier.fillParentMaxWidth(itemWidthFraction.toFloat())) { content(it) } }
  }

@Composable
fun JourneysResultsViewCompact(modifier: Modifier, artifacts: JourneyActionArtifacts, displayIndex: Int, artifactsListSize: Int, showTimestamps: Boolean = true) =
  Column(modifier) {
    Text("${displayIndex + 1} / $artifactsListSize")
    artifacts.screenshotImage?.let { JourneyScreenshot(Modifier, it) }
  }
