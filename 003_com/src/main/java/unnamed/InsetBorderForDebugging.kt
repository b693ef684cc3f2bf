package unnamed

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke

/** A red line inside the bounds, drawn when the system property journeys.debug.borders is true, to see a layout. */
fun Modifier.insetBorderForDebugging(): Modifier =
  if (!java.lang.Boolean.getBoolean("journeys.debug.borders")) this
  else drawWithContent { drawContent(); drawRect(Color.Red, style = Stroke(1f)) }
