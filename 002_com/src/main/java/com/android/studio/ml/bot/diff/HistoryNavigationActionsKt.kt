/*
 * Caps the query length shown in each history popup label.
 */
@file:JvmName("HistoryNavigationActionsKt")

package com.android.studio.ml.bot.diff

internal const val MAX_HISTORY_DESCRIPTION_LENGTH = 50
