/*
 * Adds an optional module name and module icon to a query reference. The secondary constructor
 * takes a module type instead of an icon and derives the icon from that type.
 */
package com.android.studio.ml.bot.ui.compose.timeline.querybox

import com.android.studio.ml.util.KeyedIcon
import com.android.studio.ml.util.toIconInfoOrNull
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.module.ModuleType

abstract class ContextReference(
  category: QueryReference.Category,
  shortName: String,
  detailedName: String,
  icon: KeyedIcon?,
  val moduleName: String? = null,
  val moduleIcon: KeyedIcon? = null,
) : QueryReference(category, shortName, detailedName, icon) {

  constructor(
    category: QueryReference.Category,
    shortName: String,
    detailedName: String,
    icon: KeyedIcon?,
    moduleName: String? = null,
    moduleType: ModuleType<*>? = null,
  ) : this(
    category,
    shortName,
    detailedName,
    icon,
    moduleName,
    // No module icon is resolved in unit test mode.
    if (ApplicationManager.getApplication().isUnitTestMode) {
      null
    } else {
      // Converts the type's node icon using the type's class; if the type, its icon or the
      // conversion is null, moduleIcon stays null.
      moduleType?.let { type -> type.getNodeIcon(true)?.let { icon -> toIconInfoOrNull(icon, type.javaClass) } }
    }
  )
}
