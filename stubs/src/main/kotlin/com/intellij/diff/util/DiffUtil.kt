// Stand-in for the host's diff utilities: the sides of a diff, and the request's key of the tool that shows it.
package com.intellij.diff.util

import com.intellij.diff.FrameDiffTool
import com.intellij.openapi.util.Key

enum class Side { LEFT, RIGHT }

object DiffUserDataKeysEx {
  @JvmField val FORCE_DIFF_TOOL = Key.create<FrameDiffTool>("FORCE_DIFF_TOOL")
}
