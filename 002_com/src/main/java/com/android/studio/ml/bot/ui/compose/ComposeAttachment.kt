package com.android.studio.ml.bot.ui.compose

import androidx.compose.runtime.MutableState
import com.android.studio.ml.bot.Attachment

/** An attachment as the Compose UI shows it. */
sealed interface ComposeAttachment {
  val attachment: Attachment

  /** An image whose [painter] leaves Loading once it is loaded or has failed. */
  class Image(override val attachment: Attachment, val painter: MutableState<LoadablePainter>) : ComposeAttachment
}
