/*
 * Exposes icon resources in three forms: a remembered Compose painter, plain path strings, and
 * icon keys. Each is resolved against this object's class.
 */
package icons

import androidx.compose.runtime.Composable
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icon.IntelliJIconKey
import org.jetbrains.jewel.ui.painter.PainterProvider
import org.jetbrains.jewel.ui.painter.rememberResourcePainterProvider

/** The plug-in's icons for Compose UI, as painters and as resource paths. */
object SmlIconsCompose {
  @Composable
  fun BotAvatarLarge(): PainterProvider = rememberResourcePainterProvider("/icons/bot-avatar-large.svg", SmlIconsCompose::class.java)

  const val arrowRight = "/icons/arrow-right.svg"
  const val send = "/icons/send.svg"
  const val like = "/icons/like.svg"
  const val dislike = "/icons/dislike.svg"
  /**
   * The same path is passed for both variants of the key, so the icon does not change between UI
   * styles.
   */
  val success: IconKey = IntelliJIconKey("/icons/success.svg", "/icons/success.svg", SmlIconsCompose::class.java)
  val error: IconKey = IntelliJIconKey("/icons/error.svg", "/icons/error.svg", SmlIconsCompose::class.java)
}
