// Stand-in for the UI library's IntelliJIconKey: an icon named by its paths for the old and new UI.
package org.jetbrains.jewel.ui.icon

data class IntelliJIconKey(val dataPath: String, val newUiPath: String, val iconClass: Class<*>)
