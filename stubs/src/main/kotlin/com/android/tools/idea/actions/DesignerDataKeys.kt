// Stand-in for the host's designer data keys: the design surface an action runs on.
package com.android.tools.idea.actions

import com.android.tools.idea.uibuilder.surface.NlDesignSurface
import com.intellij.openapi.actionSystem.DataKey

object DesignerDataKeys {
  @JvmField val DESIGN_SURFACE = DataKey.create<NlDesignSurface>("DesignSurface")
}
