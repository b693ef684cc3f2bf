// Stand-in for the host's component size extensions: widths and heights of the preferred, minimum and maximum sizes.
package com.intellij.ui.util

import java.awt.Component

val Component.preferredWidth get() = preferredSize.width
val Component.minimumWidth get() = minimumSize.width
val Component.minimumHeight get() = minimumSize.height
val Component.maximumWidth get() = maximumSize.width
val Component.maximumHeight get() = maximumSize.height
