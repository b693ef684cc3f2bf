/*
 * Caps the query length shown in the browse toolbar title.
 */
@file:JvmName("HistoryBrowseActionKt")

package com.android.studio.ml.bot.diff

internal const val MAX_TITLE_DESCRIPTION_LENGTH = 30
