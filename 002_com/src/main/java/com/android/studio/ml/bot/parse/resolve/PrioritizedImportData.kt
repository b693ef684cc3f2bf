package com.android.studio.ml.bot.parse.resolve

/** An [import] candidate; a lower [priority] is preferred. */
data class PrioritizedImportData(val import: ImportData, val priority: Int)
