/*
 * Holds the row limit for the composable picker popup.
 */
package com.android.studio.ml.designer.compose.preview.agents.actions

internal const val DROP_DOWN_MAX_ROW_COUNT = 10
