package icons

import androidx.compose.runtime.Composable
import org.jetbrains.jewel.ui.painter.PainterProvider
import org.jetbrains.jewel.ui.painter.rememberResourcePainterProvider

/** The plug-in's icons as resource paths, for Compose. */
object SmlIconsCompose {
  const val arrowRight = "/icons/arrow-right.svg"
  const val send = "/icons/send.svg"
  const val like = "/icons/like.svg"
  const val dislike = "/icons/dislike.svg"

  @Composable
  fun BotAvatarLarge(): PainterProvider = rememberResourcePainterProvider("/icons/bot-avatar-large.svg", SmlIconsCompose::class.java)
}
