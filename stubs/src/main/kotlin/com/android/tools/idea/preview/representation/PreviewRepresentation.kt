// Stand-in for the host's preview data key: the preview element instance a model shows.
package com.android.tools.idea.preview.representation

import com.android.tools.preview.PreviewElementInstance
import com.intellij.openapi.actionSystem.DataKey

val PREVIEW_ELEMENT_INSTANCE = DataKey.create<PreviewElementInstance>("PreviewElementInstance")
