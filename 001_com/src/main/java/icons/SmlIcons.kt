/*
 * Holds the plugin's SVG icons as fields that are filled from IconLoader.getIcon when the object
 * is first initialized. Each path is resolved against the SmlIcons class, and the leading slash
 * makes it absolute from the resource root rather than relative to the icons package. The nested
 * StatusBar object resolves its four status icons against its own class, so they are requested
 * only when StatusBar is first touched.
 */
package icons

import com.intellij.openapi.util.IconLoader
import javax.swing.Icon
import kotlin.jvm.JvmField

/**
 * The suppression applies to the whole object, so fields with no Kotlin references raise no
 * warnings.
 */
@Suppress("UNUSED")

object SmlIcons {
  @JvmField
  val BotToolWindow = IconLoader.getIcon("/icons/bot-toolwindow.svg", SmlIcons::class.java)

  @JvmField
  val Like = IconLoader.getIcon("/icons/like.svg", SmlIcons::class.java)

  @JvmField
  val Dislike = IconLoader.getIcon("/icons/dislike.svg", SmlIcons::class.java)

  @JvmField
  val ArrowRight = IconLoader.getIcon("/icons/arrow-right.svg", SmlIcons::class.java)

  @JvmField
  val Success = IconLoader.getIcon("/icons/success.svg", SmlIcons::class.java)

  @JvmField
  val Error = IconLoader.getIcon("/icons/error.svg", SmlIcons::class.java)

  @JvmField
  val ErrorOutline = IconLoader.getIcon("/icons/errorOutline.svg", SmlIcons::class.java)

  @JvmField
  val Warning = IconLoader.getIcon("/icons/warning.svg", SmlIcons::class.java)

  /**
   * The field name and the file name differ here, so search by the SVG path when replacing this
   * image.
   */
  @JvmField
  val DefaultAvatar = IconLoader.getIcon("/icons/user-profile-active.svg", SmlIcons::class.java)

  @JvmField
  val BotAvatar = IconLoader.getIcon("/icons/bot-avatar.svg", SmlIcons::class.java)

  @JvmField
  val BotAvatarLarge = IconLoader.getIcon("/icons/bot-avatar-large.svg", SmlIcons::class.java)

  @JvmField
  val AskStudioBot = IconLoader.getIcon("/icons/ask-studio-bot.svg", SmlIcons::class.java)

  @JvmField
  val Logo = IconLoader.getIcon("/icons/logo.svg", SmlIcons::class.java)

  @JvmField
  val AiAction = IconLoader.getIcon("/icons/ai-action.svg", SmlIcons::class.java)

  @JvmField
  val Citations = IconLoader.getIcon("/icons/citations.svg", SmlIcons::class.java)

  /**
   * The field name and the file name differ here as well, and this icon is kept separate from
   * Citations.
   */
  @JvmField
  val PromptCitations = IconLoader.getIcon("/icons/codebase-references.svg", SmlIcons::class.java)

  @JvmField
  val AddDependency = IconLoader.getIcon("/icons/add-dependency.svg", SmlIcons::class.java)

  @JvmField
  val Send = IconLoader.getIcon("/icons/send.svg", SmlIcons::class.java)

  @JvmField
  val DiffEditor = IconLoader.getIcon("/icons/diff-editor.svg", SmlIcons::class.java)

  @JvmField
  val SendFeedback = IconLoader.getIcon("/icons/send-feedback.svg", SmlIcons::class.java)

  @JvmField
  val CurrentFileContext = IconLoader.getIcon("/icons/current-file-context.svg", SmlIcons::class.java)

  @JvmField
  val RecentFilesContext = IconLoader.getIcon("/icons/recent-files-context.svg", SmlIcons::class.java)

  @JvmField
  val ProjectContextDisabled = IconLoader.getIcon("/icons/project-context-disabled.svg", SmlIcons::class.java)

  // Tier icons
  @JvmField
  val EnterpriseTierBanner = IconLoader.getIcon("/icons/tier-label-enterprise.svg", SmlIcons::class.java)

  /**
   * Pairs with EnterpriseTierBanner, so a change to the tier label images should cover both files.
   */
  @JvmField
  val StandardTierBanner = IconLoader.getIcon("/icons/tier-label-standard.svg", SmlIcons::class.java)

  /**
   * As a separate object, StatusBar initializes on its own first access, independently of the
   * outer object's fields.
   */
  object StatusBar {

    @JvmField
    val Active = IconLoader.getIcon("/icons/status-bar-active.svg", StatusBar::class.java)

    @JvmField
    val Inactive = IconLoader.getIcon("/icons/status-bar-inactive.svg", StatusBar::class.java)

    @JvmField
    val Ignored = IconLoader.getIcon("/icons/status-bar-ignored.svg", StatusBar::class.java)

    @JvmField
    val Offline = IconLoader.getIcon("/icons/status-bar-offline.svg", StatusBar::class.java)
  }

}
