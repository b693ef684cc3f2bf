package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.util.KeyedIcon
import java.nio.file.Path

/** A file or folder listed in the context drawer. */
sealed interface ContextDrawerAttachment : Attachment {
  val path: Path
  /** Whether the user attached it, rather than a context provider. */
  val attachedByUser: Boolean
  val projectRelativePath: String?
  val moduleName: String?
  val icon: KeyedIcon?
}
