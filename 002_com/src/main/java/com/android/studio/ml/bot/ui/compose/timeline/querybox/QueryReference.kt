/*
 * Base type for items a user can reference in the query box, grouped by category; each one
 * converts to an attachment for the query, or to null.
 */
package com.android.studio.ml.bot.ui.compose.timeline.querybox

import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.util.ReferenceIcon

sealed class QueryReference(
  val category: Category,
  val shortName: String,
  val detailedName: String,
  val icon: ReferenceIcon?,
) {

  /**
   * Title and description are the text shown for each category.
   */
  enum class Category(val title: String, val description: String) {
    FILES(title = "Files", description = "Add a reference to a file"),
    TOOLS(title = "Tools", description = "Connect APIs and data");
  }

  abstract fun toAttachment(): Attachment?
}
