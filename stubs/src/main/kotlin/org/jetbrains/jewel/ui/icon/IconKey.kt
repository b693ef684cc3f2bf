// Stands in for Jewel's icon keys: an icon resource path and the class whose class loader holds it.
package org.jetbrains.jewel.ui.icon

interface IconKey {
  val path: String
  val iconClass: Class<*>
}

data class IntelliJIconKey(override val path: String, val newUiPath: String, override val iconClass: Class<*>) : IconKey
