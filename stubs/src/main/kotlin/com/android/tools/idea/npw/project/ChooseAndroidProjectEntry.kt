// Stand-in for the host's new-project wizard: an entry of its first step (the project kinds), the list cell the wizard draws
// for its entries, and the gradient brush of its titles. The host's File > New Project window (NewProjectWizard) shows them.
package com.android.tools.idea.npw.project

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.LinearGradientShader
import androidx.compose.ui.graphics.Shader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.unit.dp
import com.android.tools.idea.npw.model.NewProjectModel
import com.android.tools.idea.npw.model.NewProjectModuleModel
import com.intellij.openapi.extensions.ExtensionPointName
import kotlin.math.cos
import kotlin.math.sin
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icon.IconKey

/** A kind of project the wizard's first step offers: its cell in the list, its details beside it, and what it sets when the wizard goes on. */
interface ChooseAndroidProjectEntry {
  @Composable fun AndroidProjectListEntry(isSelected: Boolean, isFocused: Boolean)

  @Composable fun AndroidProjectEntryDetails()

  /** Whether Next and Finish are enabled while this entry is chosen. */
  val canGoForward: State<Boolean>

  /** Called as the wizard leaves the step with this entry chosen. */
  fun onProceeding(newProjectModuleModel: NewProjectModuleModel, model: NewProjectModel)

  /** Called each time this entry is chosen. */
  fun onShowing(model: NewProjectModel)

  companion object {
    val EP_NAME = ExtensionPointName<ChooseAndroidProjectEntry>("com.android.tools.idea.npw.project.chooseAndroidProjectEntry")
  }
}

/** A row of the entry list: [icon] and [text], highlighted while selected. */
@Composable
fun ProjectEntryListCell(text: String, icon: IconKey, isSelected: Boolean, isFocused: Boolean) {
  val background = if (isSelected) Color(if (isFocused) 0xFF2F65CA else 0xFFD5E1F5) else Color.Transparent
  Row(Modifier.fillMaxWidth().background(background).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
    Icon(icon, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text(text, color = if (isSelected && isFocused) Color.White else Color.Unspecified)
  }
}

/** A linear gradient as CSS draws one: at [angleDegrees] (0 points up, clockwise), [colors] at [stops], over [scale] times the drawn width. */
fun CssGradientBrush(angleDegrees: Double, colors: List<Color>, stops: List<Float>, scale: Float): Brush = object : ShaderBrush() {
  override fun createShader(size: Size): Shader {
    val radians = Math.toRadians(angleDegrees)
    val half = Offset(sin(radians).toFloat(), -cos(radians).toFloat()) * (size.width * scale / 2)
    val center = Offset(size.width / 2, size.height / 2)
    return LinearGradientShader(center - half, center + half, colors, stops)
  }
}
