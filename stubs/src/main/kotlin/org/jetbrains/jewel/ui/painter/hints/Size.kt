// Stands in for Jewel's icon size hint.
package org.jetbrains.jewel.ui.painter.hints

class Size(val size: Int)
