package com.android.studio.ml.bot.ui

import com.intellij.ui.JBColor
import com.intellij.ui.NewUI
import com.intellij.util.ui.JBInsets
import com.intellij.util.ui.JBUI
import java.awt.Color

/**
 * Shared constants and helper classes used for styling Studio Bot UI elements. These are updated
 * depending on whether the standard New or Old UI are in use, and whether light or dark themes are
 * enabled.
 */
object StudioBotUi {
  /** Returns whether the IDE is using the New UI. */
  private val isNewUi: Boolean
    get() = NewUI.isEnabled()

  /** Returns whether the current theme is configured to use a light theme. */
  private val isLightTheme: Boolean
    get() = JBColor.isBright()

  /** Metrics used by Studio Bot UI elements */
  object Metrics {
    /**
     * Metrics used for adjusting Banner (notice) panel style depending on the style of the overall
     * IDE.
     */
    object BannerPanel {
      /**
       * The theme key is "Banner.borderWidth" while the property is strokeWidth. Renaming the
       * property does not change which key is read. The getter re-reads the key on every access
       * and returns 1 only when the key is absent.
       */
      val strokeWidth: Int
        get() = JBUI.getInt("Banner.borderWidth", 1)

      val iconTextGap: Int
        get() = JBUI.getInt("Banner.iconTextGap", 8)

      val titleTextGap: Int
        get() = JBUI.getInt("Banner.titleTextGap", 8)

      /**
       * JBInsets.create takes the vertical value first and the horizontal value second, so this is
       * 8 on all four sides. The EmptyState insets below are 12 on every side, and the LinkLabel
       * insets (4, 10) are 4 at top and bottom and 10 at left and right.
       */
      val insets: JBInsets
        get() = JBUI.insets("Banner.insets", JBInsets.create(8, 8))

      /** Configuration specific to BannerPanel components with 'info' status. */
      object Info {
        // The four severities read separate keys that share the same default of 8. A theme can
        // override one severity without affecting the others.
        val cornerRadius: Float
          get() = JBUI.getFloat("Banner.Info.cornerRadius", 8f)
      }

      /** Configuration specific to BannerPanel components with 'notice' severity. */
      object Notice {
        val cornerRadius: Float
          get() = JBUI.getFloat("Banner.Notice.cornerRadius", 8f)
      }

      /** Configuration specific to BannerPanel components with 'error' status. */
      object Error {
        val cornerRadius: Float
          get() = JBUI.getFloat("Banner.Error.cornerRadius", 8f)
      }

      /** Configuration specific to BannerPanel components with 'warning' status. */
      object Warning {
        val cornerRadius: Float
          get() = JBUI.getFloat("Banner.Warning.cornerRadius", 8f)
      }
    }

    /** Metrics used by various Timeline components. */
    object Timeline {
      /** Number of pixels between each message in the timeline and the message above. */
      val messageGap: Int
        get() = JBUI.getInt("Timeline.messageGap", 8)

      /** Metrics for the EmptyState panel. */
      object EmptyState {
        val cornerRadius: Float
          get() = JBUI.getFloat("Timeline.EmptyState.cornerRadius", 8f)

        val insets: JBInsets
          get() = JBUI.insets("Timeline.EmptyState.insets", JBInsets.create(12, 12))
      }

      /** Metrics for link labels in the timeline. */
      object LinkLabel {
        val cornerRadius: Float
          get() = JBUI.getFloat("Timeline.LinkLabel.cornerRadius", 16f)

        val strokeWidth: Int
          get() = JBUI.getInt("Timeline.LinkLabel.borderWidth", 1)

        val insets: JBInsets
          get() = JBUI.insets("Timeline.LinkLabel.insets", JBInsets.create(4, 10))
      }

      /** Shared metrics for different Message components in the message timeline. */
      object Message {
        /**
         * This is read with getInt, unlike the Float corner radii, so a theme value for this key
         * is taken as a whole number.
         */
        val avatarSize: Int
          get() = JBUI.getInt("Timeline.Message.avatarSize", 32)

        val chunksGap: Int
          get() = JBUI.getInt("Timeline.Message.chunksGap", 8)

        val insets: JBInsets
          get() = JBUI.insets("Timeline.Message.insets", JBInsets.create(0, 8))

        object BotResponse {
          // The default of 20 is larger than the 8 used by the nested VerifiedResponse and
          // Citations radii. Those keys are looked up separately and do not inherit this value.
          val cornerRadius: Float
            get() = JBUI.getFloat("Timeline.Message.BotResponse.cornerRadius", 20f)

          val insets: JBInsets
            get() = JBUI.insets("Timeline.Message.BotResponse.insets", JBInsets.create(8, 8))

          object VerifiedResponse {
            val cornerRadius: Float
              get() = JBUI.getFloat("Timeline.Message.BotResponse.VerifiedResponse.cornerRadius", 8f)

            val insets: JBInsets
              get() =
                JBUI.insets(
                  "Timeline.Message.BotResponse.VerifiedResponse.insets",
                  JBInsets.create(8, 8),
                )
          }

          object Citations {
            /**
             * The four-argument constructor is ordered top, left, bottom, right. The bottom edge
             * is 0 here, unlike the symmetric create(8, 8) used by the sibling BotResponse insets.
             */
            val insets: JBInsets
              get() =
                JBUI.insets("Timeline.Message.BotResponse.Citations.insets", JBInsets(8, 8, 0, 8))

            val cornerRadius: Float
              get() = JBUI.getFloat("Timeline.Message.BotResponse.Citations.cornerRadius", 8f)
          }
        }

        /** Shared metrics for different UserQuery components in the message timeline */
        object UserQuery {
          val insets: JBInsets
            get() = JBUI.insets("Timeline.Message.UserQuery.insets", JBInsets.create(4, 8))
        }
      }

      /** Metrics used by the QueryBar component */
      object QueryBar {
        /**
         * Theme keys in this object drop the "Timeline." prefix even though the object is nested
         * under Timeline. The key string alone decides the lookup, so moving the object leaves the
         * key untouched.
         */
        val insets: JBInsets
          get() = JBUI.insets("QueryBar.insets", JBInsets.create(8, 8))

        /**
         * The key is "QueryBar.queryBarMargins", not "QueryBar.margins". The default is 8 on top,
         * 12 on left and right, and 0 on the bottom.
         */
        val margins: JBInsets
          get() = JBUI.insets("QueryBar.queryBarMargins", JBInsets(8, 12, 0, 12))

        val cornerRadius: Float
          get() = JBUI.getFloat("QueryBar.cornerRadius", 4f)

        val strokeWidth: Int
          get() = JBUI.getInt("QueryBar.borderWidth", 1)

        val textToolbarGapHeight: Int
          get() = JBUI.getInt("QueryBar.textToolbarGapHeight", 4)
      }

      /** Metrics used by the ExperimentalNotice component */
      object ExperimentalNotice {
        val insets: JBInsets
          get() = JBUI.insets("ExperimentalNotice.insets", JBInsets.create(8, 12))
      }
    }

    // The Onboarding.Box metrics and colours read keys under "Onboarding.Box". They fall back to
    // the same defaults as Timeline.EmptyState: radius 8, insets of 12 on every side, white or
    // near-black background, and a blue border.
    object Onboarding {
      object Box {
        val strokeWidth: Int
          get() = JBUI.getInt("Onboarding.Box.borderWidth", 1)
        val cornerRadius: Float
          get() = JBUI.getFloat("Onboarding.Box.cornerRadius", 8f)
        val insets: JBInsets
          get() = JBUI.insets("Onboarding.Box.insets", JBInsets.create(12, 12))
      }
    }

    /** Metrics used by the TagActionButton component */
    object TagActionButton {
      val strokeWidth: Int
        get() = JBUI.getInt("TagActionButton.borderWidth", 1)
    }
  }

  /** Colors used by Studio Bot UI elements */
  object Colors {
    /**
     * Returns the [Color] with the given name, depending on whether the light or dark theme is
     * active, or the fallback Color if the desired color can not be found.
     *
     * @param lightThemeName Name of the [Color] in the light theme to look for
     * @param darkThemeName Name of the [Color] in the dark theme to look for, or the [lightThemeName] if omitted
     * @param lightThemeFallback Color to use as a fallback if there isn't match for the name of the [Color] in the light theme
     * @param darkThemeFallback Color to use as a fallback if there isn't match for the name of the [Color] in the dark theme, or the [lightThemeFallback] if omitted
     */
    private fun namedColor(
      lightThemeName: String,
      darkThemeName: String = lightThemeName,
      lightThemeFallback: Int,
      darkThemeFallback: Int = lightThemeFallback,
    ): Color {
      // The theme name is picked once per call from the current brightness, while the fallback is
      // a JBColor that holds both values. So a theme key missing from the lookup still falls back
      // to the colour matching the theme in use when it is painted.
      return JBColor.get(
        if (isLightTheme) lightThemeName else darkThemeName,
        JBColor(lightThemeFallback, darkThemeFallback),
      )
    }

    /**
     * Returns a Color from the current theme using the [propertyName] if it exist, or returning the
     * [fallback] or [oldUIFallback] value if the name could not be found. If [oldUIFallback] is
     * omitted then it uses the value in [fallback].
     */
    private fun getFromThemeOrFallback(propertyName: String, fallback: Color, oldUIFallback: Color = fallback): Color {
      // The theme property always wins when present. The namedColor argument is still evaluated on
      // every call, because Kotlin evaluates arguments eagerly. Every caller shown omits
      // oldUIFallback, so Old and New UI currently share the same fallback.
      return JBColor.get(propertyName, if (isNewUi) fallback else oldUIFallback)
    }

    /** Colors shared between multiple banner notice panel backgrounds. */
    object BannerPanel {
      /** Colors for 'notice' severity banner messages */
      object Notice {
        /**
         * Each colour here is a lambda rather than a stored Color, so every call re-reads the
         * theme. Turning it into a plain val would compute it once, at object initialization, and
         * keep that result after the user switches between light and dark themes. Callers must
         * invoke it, as in border().
         */
        val border = {
          getFromThemeOrFallback(
            "Banner.Notice.borderColor",
            namedColor("ColorPalette.Purple4", "ColorPalette.Purple7", 0xFF834DF0.toInt(), 0xFF955AE0.toInt()),
          )
        }

        /**
         * The hex literals exceed Int.MAX_VALUE, so Kotlin types them as Long and toInt() is
         * required. With the alpha byte of 0xFF the result is negative: 0xFF834DF0 becomes
         * -8172048.
         */
        val background = {
          getFromThemeOrFallback(
            "Banner.Notice.background",
            namedColor("ColorPalette.Purple9", "ColorPalette.Purple1", 0xFFF5EDFF.toInt(), 0xFF2F2936.toInt()),
          )
        }

        val foreground = {
          getFromThemeOrFallback(
            "Banner.Notice.foreground",
            namedColor("ColorPalette.Gray1", "ColorPalette.Gray12", 0xFF000000.toInt(), 0xFFDFE1E5.toInt()),
          )
        }
      }

      /** Colors for 'info' severity banner messages */
      object Info {
        val border = {
          getFromThemeOrFallback(
            "Banner.Info.borderColor",
            namedColor("ColorPalette.Gray11", "ColorPalette.Gray3", 0xFFDFE1E5.toInt(), 0xFF393B40.toInt()),
          )
        }

        val background = {
          getFromThemeOrFallback(
            "Banner.Info.background",
            namedColor("ColorPalette.Gray13", "ColorPalette.Gray2", 0xFFF7F8FA.toInt(), 0xFF2B2D30.toInt()),
          )
        }

        val foreground = {
          getFromThemeOrFallback(
            "Banner.Info.foreground",
            namedColor("ColorPalette.Gray1", "ColorPalette.Gray12", 0xFF000000.toInt(), 0xFFDFE1E5.toInt()),
          )
        }
      }

      object Error {
        val border = {
          getFromThemeOrFallback(
            "Banner.Error.borderColor",
            namedColor("ColorPalette.Red4", "ColorPalette.Red6", 0xFFDB3B4B.toInt(), 0xFFBD5757.toInt()),
          )
        }

        val background = {
          getFromThemeOrFallback(
            "Banner.Error.background",
            namedColor("ColorPalette.Red11", "ColorPalette.Red1", 0xFFFFF2F3.toInt(), 0xFF402929.toInt()),
          )
        }

        val foreground = {
          getFromThemeOrFallback(
            "Banner.Error.foreground",
            namedColor("ColorPalette.Gray1", "ColorPalette.Gray12", 0xFF000000.toInt(), 0xFFDFE1E5.toInt()),
          )
        }
      }

      object Warning {
        val border = {
          getFromThemeOrFallback(
            "Banner.Warning.borderColor",
            namedColor("ColorPalette.Yellow2", "ColorPalette.Yellow6", 0xFFC27D04.toInt(), 0xFFD6AE58.toInt()),
          )
        }

        val background = {
          getFromThemeOrFallback(
            "Banner.Warning.background",
            namedColor("ColorPalette.Yellow10", "ColorPalette.Yellow1", 0xFFFFFAEB.toInt(), 0xFF3D3223.toInt()),
          )
        }

        val foreground = {
          getFromThemeOrFallback(
            "Banner.Warning.foreground",
            namedColor("ColorPalette.Gray1", "ColorPalette.Gray12", 0xFF000000.toInt(), 0xFFDFE1E5.toInt()),
          )
        }
      }
    }

    /** Colors for the Studio Bot onboarding experience */
    object Onboarding {
      object Box {
        val background = {
          getFromThemeOrFallback(
            "Onboarding.Box.background",
            namedColor("ColorPalette.Gray14", "ColorPalette.Gray1", 0xFFFFFFFF.toInt(), 0xFF1E1F22.toInt()),
          )
        }
        val foreground = {
          getFromThemeOrFallback(
            "Onboarding.Box.foreground",
            namedColor("ColorPalette.Gray1", "ColorPalette.Gray12", 0xFF000000.toInt(), 0xFFDFE1E5.toInt()),
          )
        }
        val border = {
          getFromThemeOrFallback(
            "Onboarding.Box.borderColor",
            namedColor("ColorPalette.Blue4", "ColorPalette.Blue8", 0xFF3574F0.toInt(), 0xFF548AF7.toInt()),
          )
        }
      }
    }

    /** Colors shared between multiple buttons. */
    object TagActionButton {
      /**
       * The TagActionButton background and foreground use the same palette names and fallbacks as
       * the Info banner. The border uses different ones: Gray9 or Gray5.
       */
      val background = {
        getFromThemeOrFallback(
          "TagActionButton.background",
          namedColor("ColorPalette.Gray13", "ColorPalette.Gray2", 0xFFF7F8FA.toInt(), 0xFF2B2D30.toInt()),
        )
      }

      val foreground = {
        getFromThemeOrFallback(
          "TagActionButton.foreground",
          namedColor("ColorPalette.Gray1", "ColorPalette.Gray12", 0xFF000000.toInt(), 0xFFDFE1E5.toInt()),
        )
      }

      val border = {
        getFromThemeOrFallback(
          "TagActionButton.borderColor",
          namedColor("ColorPalette.Gray9", "ColorPalette.Gray5", 0xFFC9CCD6.toInt(), 0xFF4E5157.toInt()),
        )
      }
    }

    /** Colors for the Timeline panel and its components */
    object Timeline {
      /** Timeline container background */
      val background = {
        getFromThemeOrFallback(
          "Timeline.background",
          namedColor("ColorPalette.Gray12", "ColorPalette.Gray2", 0xFFEBECF0.toInt(), 0xFF2B2D30.toInt()),
        )
      }

      /** Colors for the EmptyState panel. */
      object EmptyState {
        val background = {
          getFromThemeOrFallback(
            "Timeline.EmptyState.background",
            namedColor("ColorPalette.Gray14", "ColorPalette.Gray1", 0xFFFFFFFF.toInt(), 0xFF1E1F22.toInt()),
          )
        }

        val border = {
          getFromThemeOrFallback(
            "Timeline.EmptyState.borderColor",
            namedColor("ColorPalette.Blue4", "ColorPalette.Blue8", 0xFF3574F0.toInt(), 0xFF548AF7.toInt()),
          )
        }
      }

      /** Colors for link labels in the timeline. */
      object LinkLabel {
        /**
         * Every colour lookup shares one ordering. First comes the component key, such as
         * "Timeline.LinkLabel.background". If that is missing, the ColorPalette name for the
         * current brightness is tried. If that is missing too, the hard-coded light or dark value
         * is used.
         */
        val background = {
          getFromThemeOrFallback(
            "Timeline.LinkLabel.background",
            namedColor("ColorPalette.Blue12", "ColorPalette.Blue1", 0xFFEDF3FF.toInt(), 0xFF25324D.toInt()),
          )
        }

        val foreground = {
          getFromThemeOrFallback(
            "Timeline.LinkLabel.foreground",
            namedColor("ColorPalette.Gray1", "ColorPalette.Gray12", 0xFF000000.toInt(), 0xFFDFE1E5.toInt()),
          )
        }

        /**
         * This property is named borderColor, while the equivalent colour elsewhere in this file
         * is named border. Callers must use this exact name.
         */
        val borderColor = {
          getFromThemeOrFallback(
            "Timeline.LinkLabel.borderColor",
            namedColor("ColorPalette.Blue4", "ColorPalette.Blue8", 0xFF3574F0.toInt(), 0xFF548AF7.toInt()),
          )
        }
      }

      /** Shared colors for different Message components in the message timeline. */
      object Message {

        object BotResponse {
          /**
           * The BotResponse background shares its names and fallbacks with QueryBar and
           * EmptyState, but it reads its own theme key. A theme can therefore tell these surfaces
           * apart.
           */
          val background = {
            getFromThemeOrFallback(
              "Timeline.Message.BotResponse.background",
              namedColor("ColorPalette.Gray14", "ColorPalette.Gray1", 0xFFFFFFFF.toInt(), 0xFF1E1F22.toInt()),
            )
          }

          object VerifiedResponse {
            val background = {
              getFromThemeOrFallback(
                "Timeline.Message.BotResponse.VerifiedResponse.background",
                namedColor("ColorPalette.Gray12", "ColorPalette.Gray3", 0xFFEBECF0.toInt(), 0xFF393B40.toInt()),
              )
            }
          }

          object Citations {
            val background = {
              getFromThemeOrFallback(
                "Timeline.Message.BotResponse.Citations.background",
                namedColor("ColorPalette.Gray13", "ColorPalette.Gray2", 0xFFF7F8FA.toInt(), 0xFF2B2D30.toInt()),
              )
            }
          }
        }

        /**
         * UserQuery falls back to the same Gray13 or Gray2 as the Citations background. When
         * neither key is themed, the two are indistinguishable.
         */
        object UserQuery {
          val background = {
            getFromThemeOrFallback(
              "Timeline.Message.UserQuery.background",
              namedColor("ColorPalette.Gray13", "ColorPalette.Gray2", 0xFFF7F8FA.toInt(), 0xFF2B2D30.toInt()),
            )
          }
        }
      }

      /** Shared colors for different chunk components within a Message */
      object Chunk {
        /** Shared text foreground color */
        val foreground = {
          getFromThemeOrFallback(
            "Timeline.Chunk.foreground",
            namedColor(
              "Label.foreground",
              lightThemeFallback = 0xFF000000.toInt(),
              darkThemeFallback = 0xFFDFE1E5.toInt(),
            ),
          )
        }

        /** Border color around code chunks. */
        val codeChunkBorder = {
          getFromThemeOrFallback(
            "Timeline.Chunk.codeChunkBorderColor",
            namedColor("ColorPalette.Gray12", "ColorPalette.Gray2", 0xFFEBECF0.toInt(), 0xFF2B2D30.toInt()),
          )
        }
      }

      object QueryBar {
        val background = {
          getFromThemeOrFallback(
            "QueryBar.background",
            namedColor("ColorPalette.Gray14", "ColorPalette.Gray1", 0xFFFFFFFF.toInt(), 0xFF1E1F22.toInt()),
          )
        }

        val border = {
          getFromThemeOrFallback(
            "QueryBar.borderColor",
            namedColor("ColorPalette.Gray11", "ColorPalette.Gray3", 0xFFDFE1E5.toInt(), 0xFF393B40.toInt()),
          )
        }
      }
    }
  }
}
