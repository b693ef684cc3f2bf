package com.android.studio.ml.journeys

import org.jetbrains.jewel.ui.icon.IconKey

/** The state of an action prompt's last test run. */
enum class TestStatus { NONE, LOADING, PASSED, FAILED, CANCELLED, SKIPPED, SCHEDULED }

/** One entry of an action prompt's menu. */
data class JourneyMenuItemData(
  val onClick: () -> Unit,
  val enabled: Boolean,
  val iconKey: IconKey,
  val menuText: String,
  val placeholderText: String?,
  val addSeparatorAfter: Boolean,
)
