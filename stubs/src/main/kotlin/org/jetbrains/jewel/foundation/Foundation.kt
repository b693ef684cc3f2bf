// Stands in for Jewel's foundation: the experimental-API marker, stroke alignment and Swing compositing switch.
package org.jetbrains.jewel.foundation

@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
annotation class ExperimentalJewelApi

object Stroke {
  enum class Alignment { Inside, Center, Outside }
}

/** Has Compose panels draw through Swing's graphics, so they blend with the components around them. */
fun enableNewSwingCompositing() {
  System.setProperty("compose.swing.render.on.graphics", "true")
}
