package com.android.studio.ml.bot.ui.compose.timeline.messages

import com.intellij.openapi.diagnostic.Logger
import org.jetbrains.jewel.foundation.code.MimeType

/**
 * Language of DiffHighlighterProvider; the lookup compares a block's MIME type against it.
 */
val DIFF_MIMETYPE = MimeType("text/x-diff")

private val LOG = Logger.getInstance(DiffCodeHighlighter::class.java)
