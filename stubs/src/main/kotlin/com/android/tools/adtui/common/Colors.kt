// Stand-in for the host's panel colours: the secondary panel background is the look and feel's panel background.
package com.android.tools.adtui.common

import java.awt.Color
import javax.swing.UIManager

val secondaryPanelBackground: Color get() = UIManager.getColor("Panel.background") ?: Color.WHITE
