package com.android.studio.ml.bot.parse.resolve

import com.android.studio.ml.AndroidPluginServices

/** The importable items known by simple name to the plug-in services, and the packages they index. */
object CombinedSimpleNameRegistry {
  fun lookup(name: String): List<ImportData> = AndroidPluginServices.current()?.getImportData(name).orEmpty()
    .map { ImportData(it.importedItemFqName, it.importedItemPackageName, it.artifact, it.version, it.isExtension) }

  fun isPackageIndexed(packageName: String): Boolean = AndroidPluginServices.current()?.isPackageIndexed(packageName) == true
}
