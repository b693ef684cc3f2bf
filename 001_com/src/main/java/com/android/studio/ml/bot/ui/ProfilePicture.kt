/*
 * Draws the user's or the bot's avatar icon scaled to a fixed square of size pixels; setting
 * avatarType repaints it with the other icon.
 */
package com.android.studio.ml.bot.ui

import com.intellij.openapi.Disposable
import icons.SmlIcons
import java.awt.Dimension
import java.awt.Graphics
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineScope

/** The avatar of [avatarType], the assistant's or the user's, drawn [size] pixels square. */
class ProfilePicture(private val size: Int, disposable: Disposable, scope: CoroutineScope) : JComponent() {
  var avatarType: AvatarType = AvatarType.User
    set(value) {
      field = value
      repaint()
    }

  override fun getPreferredSize() = Dimension(size, size)

  /**
   * The maximum equals the preferred size, so a layout that honors maximums never stretches the
   * avatar.
   */
  override fun getMaximumSize() = preferredSize

  override fun paintComponent(g: Graphics) {
    val icon = if (avatarType == AvatarType.Bot) SmlIcons.BotAvatar else SmlIcons.DefaultAvatar
    // The scale is applied to a copy of the Graphics, so it does not carry over to the caller's
    // painting; the copy is released after the icon is drawn.
    val scaled = g.create() as java.awt.Graphics2D
    // Each axis is scaled on its own, e.g. size 32 with a 16 by 16 icon gives a factor of 2.0 on
    // both axes.
    scaled.scale(size.toDouble() / icon.iconWidth, size.toDouble() / icon.iconHeight)
    icon.paintIcon(this, scaled, 0, 0)
    scaled.dispose()
  }
}
