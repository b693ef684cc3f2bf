package icons

import androidx.compose.runtime.Composable
import org.jetbrains.jewel.ui.painter.PainterProvider
import org.jetbrains.jewel.ui.painter.rememberResourcePainterProvider

/** The plug-in's icons for Compose UI. */
object SmlIconsCompose {
  @Composable
  fun BotAvatarLarge(): PainterProvider = rememberResourcePainterProvider("/icons/bot-avatar-large.svg", SmlIconsCompose::class.java)
}
