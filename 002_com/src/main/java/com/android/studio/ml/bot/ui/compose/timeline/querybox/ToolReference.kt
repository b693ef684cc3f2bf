/*
 * Represents a tool the user can reference, using its name and description as the short and
 * detailed names; it yields no attachment.
 */
package com.android.studio.ml.bot.ui.compose.timeline.querybox

import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.util.ReferenceIcon

class ToolReference(
  val toolName: String,
  val toolDescription: String,
  icon: ReferenceIcon?
) : QueryReference(Category.TOOLS, toolName, toolDescription, icon) {
  override fun toAttachment(): Attachment? {
    return null
  }
}
