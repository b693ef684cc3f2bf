package com.android.studio.ml.bot.parse

/** How a module depends on an artifact. */
enum class DependencyType { IMPLEMENTATION, DEBUG_IMPLEMENTATION, ANNOTATION_PROCESSOR }

/** A dependency a code block needs: its `group:artifact:version` [coordinate]. */
data class DependencyInfo(val coordinate: String, val type: DependencyType = DependencyType.IMPLEMENTATION)
