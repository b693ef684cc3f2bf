// Stand-in for the host's icons for Compose UI: each a solid shape from a small image of the stand-in's resources.
package icons

import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icon.IntelliJIconKey

object StudioIconsCompose {
  object StudioBot {
    val genericAiAction: IconKey = IntelliJIconKey("/studio/studiobot/genericAiAction.svg", "/studio/studiobot/genericAiAction.svg", StudioIconsCompose::class.java)
  }
}
