package com.android.studio.ml.bot.ui.compose.timeline

import java.nio.file.Path

/** A [TypedAttachment] read from the local file at [path]. */
sealed interface LocalFileAttachment : TypedAttachment {
  val path: Path
}
