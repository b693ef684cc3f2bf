package com.android.studio.ml.bot.parse.resolve

import androidx.compose.runtime.internal.StabilityInferred

/**
 * A data structure describing metadata about an item to be imported.
 *
 * @param importedItemFqName The fully qualified name of the imported item.
 * @param importedItemPackageName The package name of the imported item.
 * @param artifact The name of the artifact that contains the imported item.
 * @param version The version of the artifact that contains the imported item.
 * @param isExtension Whether the imported item is an extension.
 */
@StabilityInferred(parameters = 1)
data class ImportData(
  val importedItemFqName: String,
  val importedItemPackageName: String,
  val artifact: String? = null,
  val version: String? = null,
  val isExtension: Boolean = false)
