// Stand-in for the host's Compose panel: Compose content in a Swing component, in the Jewel theme stand-in.
package com.android.tools.adtui.compose

import androidx.compose.runtime.Composable
import javax.swing.JComponent
import org.jetbrains.jewel.bridge.JewelComposePanel

fun StudioComposePanel(content: @Composable () -> Unit): JComponent = JewelComposePanel(content)
