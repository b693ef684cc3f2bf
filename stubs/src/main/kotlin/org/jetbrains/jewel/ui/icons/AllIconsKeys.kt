// Stands in for Jewel's keys of the platform icons.
package org.jetbrains.jewel.ui.icons

import org.jetbrains.jewel.ui.icon.IntelliJIconKey

/**
 * One path serves both UIs; Jewel's keys often name a separate new-UI path.
 */
private fun key(path: String) = IntelliJIconKey(path, path, AllIconsKeys::class.java)

object AllIconsKeys {
  object General {
    val GreenCheckmark = key("general/greenCheckmark.svg")
    val Web = key("general/web.svg")
    val Remove = key("general/remove.svg")
  }

  object RunConfigurations {
    val TestFailed = key("runConfigurations/testFailed.svg")
    val TestSkipped = key("runConfigurations/testSkipped.svg")
    val TestTerminated = key("runConfigurations/testTerminated.svg")
  }

  object Toolwindows {
    val ToolWindowListDragAndHandle = key("toolwindows/toolWindowListDragAndHandle.svg")
  }

  object Vcs {
    val MoreVertical = key("vcs/moreVertical.svg")
  }
}
