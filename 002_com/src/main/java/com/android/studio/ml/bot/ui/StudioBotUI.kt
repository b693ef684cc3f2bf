/*
 * Supplies the Studio Bot panels with sizes, gaps, insets, corner radii and colors, each looked up
 * by key in the current IDE theme and paired with a built-in default. Metrics members are
 * properties with custom getters, so every read queries the theme again instead of caching a
 * value. Color members are lambdas returning Color. Each call goes through getFromThemeOrFallback,
 * which tries a component key first, then a palette name chosen by light or dark theme, and
 * finally fixed RGB values. No state is stored, so members can be read in any order and always
 * reflect the theme at the moment of the call.
 */
package com.android.studio.ml.bot.ui

import com.intellij.ui.JBColor
import com.intellij.ui.NewUI
import com.intellij.util.ui.JBInsets
import com.intellij.util.ui.JBUI
import java.awt.Color

/*
 * Theme-aware metrics and colors for the Studio Bot UI. Each value is read from the current
 * theme and falls back to a built-in default when the theme does not define it.
 */
object StudioBotUI {

  // Whether the new UI is enabled.
  private val isNewUI get() = NewUI.isEnabled()

  // Tracks if we are using a light (bright) theme.
  private val isLightTheme get() = JBColor.isBright()

  /**
   * JBUI.getInt and JBUI.getFloat return the given default when the theme lacks the key; for
   * example, a theme without "Banner.borderWidth" yields a stroke width of 1.
   */
  object Metrics {
    object BannerPanel {
      val strokeWidth
        get() = JBUI.getInt("Banner.borderWidth", 1)

      val iconTextGap
        get() = JBUI.getInt("Banner.iconTextGap", 8)

      val titleTextGap
        get() = JBUI.getInt("Banner.titleTextGap", 8)

      /**
       * JBUI.insets returns the themed insets for the key, or the JBInsets default when the theme
       * omits it.
       */
      val insets
        get() = JBUI.insets("Banner.insets", JBInsets.create(8, 8))

      /**
       * Each of the four banner kinds reads its own radius key, so a theme can round them
       * differently, while all of them default to 8.
       */
      object Info {
        val cornerRadius
          get() = JBUI.getFloat("Banner.Info.cornerRadius", 8.0f)
      }

      object Notice {
        val cornerRadius
          get() = JBUI.getFloat("Banner.Notice.cornerRadius", 8.0f)
      }

      object Error {
        val cornerRadius
          get() = JBUI.getFloat("Banner.Error.cornerRadius", 8.0f)
      }

      object Warning {
        val cornerRadius
          get() = JBUI.getFloat("Banner.Warning.cornerRadius", 8.0f)
      }
    }

    // Spacing for the message list, and for the pieces inside each message, is grouped under keys
    // starting with "Timeline.".
    object Timeline {
      val messageGap
        get() = JBUI.getInt("Timeline.messageGap", 8)

      object EmptyState {
        val cornerRadius
          get() = JBUI.getFloat("Timeline.EmptyState.cornerRadius", 8.0f)

        val insets
          get() = JBUI.insets("Timeline.EmptyState.insets", JBInsets.create(12, 12))
      }

      /**
       * The default radius of 16 is double the 8 used by most other rounded boxes here, giving
       * link labels a more pill-like outline.
       */
      object LinkLabel {
        val cornerRadius
          get() = JBUI.getFloat("Timeline.LinkLabel.cornerRadius", 16.0f)

        val strokeWidth
          get() = JBUI.getInt("Timeline.LinkLabel.borderWidth", 1)

        val insets
          get() = JBUI.insets("Timeline.LinkLabel.insets", JBInsets.create(4, 10))
      }

      /**
       * The values directly under Message apply to every message, while the nested objects hold
       * keys specific to BotResponse and UserQuery.
       */
      object Message {
        val avatarSize
          get() = JBUI.getInt("Timeline.Message.avatarSize", 32)

        val chunksGap
          get() = JBUI.getInt("Timeline.Message.chunksGap", 8)

        val insets
          get() = JBUI.insets("Timeline.Message.insets", JBInsets.create(0, 8))

        /**
         * BotResponse defaults to a radius of 20, larger than the 8 of its nested VerifiedResponse
         * and Citations blocks.
         */
        object BotResponse {
          val cornerRadius
            get() = JBUI.getFloat("Timeline.Message.BotResponse.cornerRadius", 20.0f)

          val insets
            get() = JBUI.insets("Timeline.Message.BotResponse.insets", JBInsets.create(8, 8))

          object VerifiedResponse {
            val cornerRadius
              get() =
                JBUI.getFloat(
                  "Timeline.Message.BotResponse.VerifiedResponse.cornerRadius",
                  8.0f,
                )

            val insets
              get() =
                JBUI.insets(
                  "Timeline.Message.BotResponse.VerifiedResponse.insets",
                  JBInsets.create(8, 8),
                )
          }

          object Citations {
            /**
             * The default insets are top 8, left 8, bottom 0, right 8 in java.awt.Insets order, so
             * there is no bottom padding unless the theme sets it.
             */
            val insets
              get() =
                JBUI.insets(
                  "Timeline.Message.BotResponse.Citations.insets",
                  JBInsets(8, 8, 0, 8),
                )

            val cornerRadius
              get() =
                JBUI.getFloat(
                  "Timeline.Message.BotResponse.Citations.cornerRadius",
                  8.0f,
                )
          }
        }

        object UserQuery {
          val insets
            get() = JBUI.insets("Timeline.Message.UserQuery.insets", JBInsets.create(4, 8))
        }
      }

      /**
       * Although QueryBar is nested under Timeline in Kotlin, its keys start with "QueryBar."
       * rather than "Timeline.", so theme files must define them at that top-level name.
       */
      object QueryBar {
        val insets
          get() = JBUI.insets("QueryBar.insets", JBInsets.create(8, 8))

        /**
         * The key is "QueryBar.queryBarMargins", not "QueryBar.margins". The default is top 8,
         * left 12, bottom 0, right 12.
         */
        val margins
          get() = JBUI.insets("QueryBar.queryBarMargins", JBInsets(8, 12, 0, 12))

        val cornerRadius
          get() = JBUI.getFloat("QueryBar.cornerRadius", 4.0f)

        val strokeWidth
          get() = JBUI.getInt("QueryBar.borderWidth", 1)

        val textToolbarGapHeight
          get() = JBUI.getInt("QueryBar.textToolbarGapHeight", 4)
      }

      /**
       * Like QueryBar, this reads an unprefixed key despite being nested under Timeline.
       */
      object ExperimentalNotice {
        val insets
          get() = JBUI.insets("ExperimentalNotice.insets", JBInsets.create(8, 12))
      }
    }

    // Onboarding and TagActionButton sit outside Timeline and use their own key prefixes.
    object Onboarding {
      object Box {
        val strokeWidth
          get() = JBUI.getInt("Onboarding.Box.borderWidth", 1)

        val cornerRadius
          get() = JBUI.getFloat("Onboarding.Box.cornerRadius", 8.0f)

        val insets
          get() = JBUI.insets("Onboarding.Box.insets", JBInsets.create(12, 12))
      }
    }

    object TagActionButton {
      val strokeWidth
        get() = JBUI.getInt("TagActionButton.borderWidth", 1)
    }
  }

  /**
   * Colors are stored as lambdas rather than Color objects, so callers must invoke them, e.g.
   * BannerPanel.Notice.border(). Each invocation resolves the color again against the current
   * theme.
   */
  object Colors {
    /**
     * The palette name is chosen through isLightTheme at call time, while the JBColor fallback
     * holds both RGB values and picks light or dark on its own. Example: in a dark theme without
     * "ColorPalette.Purple7", the Notice border gets JBColor(0x834df0, 0xa571e6), which paints
     * 0xa571e6. If the dark name and dark fallback are omitted, they default to the light ones, so
     * one name and one value give the same color in both themes.
     */
    internal fun namedColor(
      lightThemeName: String,
      darkThemeName: String = lightThemeName,
      lightThemeFallback: Int,
      darkThemeFallback: Int = lightThemeFallback,
    ): Color {
      // Get the color named for the current light/dark theme and, if it is missing, fall back to
      // the light/dark fallback color.
      return JBColor.get(
        if (isLightTheme) lightThemeName else darkThemeName,
        JBColor(lightThemeFallback, darkThemeFallback),
      )
    }

    // Looks up a theme property, falling back to a color chosen by whether the new UI is enabled.
    private fun getFromThemeOrFallback(
      propertyName: String,
      // Used when the new UI is enabled.
      fallback: Color,
      // Used with the old UI; defaults to [fallback].
      oldUIFallback: Color = fallback,
    ): Color {
      // isNewUI is read on every call, so switching UIs affects the next lambda invocation. When
      // oldUIFallback is omitted, both branches give the same color.
      val fallbackColor = if (isNewUI) fallback else oldUIFallback
      // The component key takes priority over the palette color. If the theme defines, say,
      // "Banner.Notice.borderColor", the namedColor result passed in is still built but ignored.
      return JBColor.get(propertyName, fallbackColor)
    }

    /**
     * Each banner kind defines border, background and foreground. All four foregrounds default to
     * Grey1 or Grey12, which is 0x0 in light themes and 0xdfe1e5 in dark ones.
     */
    object BannerPanel {
      object Notice {
        /**
         * This border resolves in order: "Banner.Notice.borderColor", then "ColorPalette.Purple4"
         * (light) or "ColorPalette.Purple7" (dark), then 0x834df0 or 0xa571e6.
         */
        val border =
          {
            getFromThemeOrFallback(
              "Banner.Notice.borderColor",
              namedColor("ColorPalette.Purple4", "ColorPalette.Purple7", 0x834df0, 0xa571e6),
            )
          }
        val background =
          {
            getFromThemeOrFallback(
              "Banner.Notice.background",
              namedColor("ColorPalette.Purple9", "ColorPalette.Purple1", 0xfaf5ff, 0x2f2936),
            )
          }
        val foreground =
          {
            getFromThemeOrFallback(
              "Banner.Notice.foreground",
              namedColor("ColorPalette.Grey1", "ColorPalette.Grey12", 0x0, 0xdfe1e5),
            )
          }
      }

      /**
       * Info banners share their border defaults with the BotResponse and QueryBar borders, and
       * their background defaults with Citations, UserQuery and TagActionButton.
       */
      object Info {
        val border =
          {
            getFromThemeOrFallback(
              "Banner.Info.borderColor",
              namedColor("ColorPalette.Grey11", "ColorPalette.Grey3", 0xdfe1e5, 0x393b40),
            )
          }
        val background =
          {
            getFromThemeOrFallback(
              "Banner.Info.background",
              namedColor("ColorPalette.Grey13", "ColorPalette.Grey2", 0xf7f8fa, 0x2b2d30),
            )
          }
        val foreground =
          {
            getFromThemeOrFallback(
              "Banner.Info.foreground",
              namedColor("ColorPalette.Grey1", "ColorPalette.Grey12", 0x0, 0xdfe1e5),
            )
          }
      }

      /**
       * Error banners use the red palette, with a light background of 0xfff7f7 against a red
       * border of 0xdb3b4b.
       */
      object Error {
        val border =
          {
            getFromThemeOrFallback(
              "Banner.Error.borderColor",
              namedColor("ColorPalette.Red4", "ColorPalette.Red6", 0xdb3b4b, 0xdb5c5c),
            )
          }
        val background =
          {
            getFromThemeOrFallback(
              "Banner.Error.background",
              namedColor("ColorPalette.Red11", "ColorPalette.Red1", 0xfff7f7, 0x402929),
            )
          }
        val foreground =
          {
            getFromThemeOrFallback(
              "Banner.Error.foreground",
              namedColor("ColorPalette.Grey1", "ColorPalette.Grey12", 0x0, 0xdfe1e5),
            )
          }
      }

      /**
       * Warning banners use the yellow palette; the dark border 0xd6ae58 is lighter than the
       * light-theme border 0xc27d04.
       */
      object Warning {
        val border =
          {
            getFromThemeOrFallback(
              "Banner.Warning.borderColor",
              namedColor("ColorPalette.Yellow2", "ColorPalette.Yellow6", 0xc27d04, 0xd6ae58),
            )
          }
        val background =
          {
            getFromThemeOrFallback(
              "Banner.Warning.background",
              namedColor("ColorPalette.Yellow10", "ColorPalette.Yellow1", 0xfffaeb, 0x3d3223),
            )
          }
        val foreground =
          {
            getFromThemeOrFallback(
              "Banner.Warning.foreground",
              namedColor("ColorPalette.Grey1", "ColorPalette.Grey12", 0x0, 0xdfe1e5),
            )
          }
      }
    }

    /**
     * The Box border uses the same blue entries, Blue4 and Blue8, as the EmptyState and LinkLabel
     * borders, so changing the palette moves all three unless their own keys are set.
     */
    object Onboarding {
      object Box {
        val background =
          {
            getFromThemeOrFallback(
              "Onboarding.Box.background",
              namedColor("ColorPalette.Grey14", "ColorPalette.Grey1", 0xffffff, 0x1e1f22),
            )
          }
        val foreground =
          {
            getFromThemeOrFallback(
              "Onboarding.Box.foreground",
              namedColor("ColorPalette.Grey1", "ColorPalette.Grey12", 0x0, 0xdfe1e5),
            )
          }
        val border =
          {
            getFromThemeOrFallback(
              "Onboarding.Box.borderColor",
              namedColor("ColorPalette.Blue4", "ColorPalette.Blue8", 0x3574f0, 0x548af7),
            )
          }
      }
    }

    /**
     * The background repeats the Info banner defaults but reads its own key, so a theme can set
     * the two separately.
     */
    object TagActionButton {
      val background =
        {
          getFromThemeOrFallback(
            "TagActionButton.background",
            namedColor("ColorPalette.Grey13", "ColorPalette.Grey2", 0xf7f8fa, 0x2b2d30),
          )
        }
      val foreground =
        {
          getFromThemeOrFallback(
            "TagActionButton.foreground",
            namedColor("ColorPalette.Grey1", "ColorPalette.Grey12", 0x0, 0xdfe1e5),
          )
        }

      val border =
        {
          getFromThemeOrFallback(
            "TagActionButton.borderColor",
            namedColor("ColorPalette.Grey9", "ColorPalette.Grey5", 0xc9ccd6, 0x4e5157),
          )
        }
    }

    /**
     * In light themes the timeline defaults to Grey12 (0xebecf0), darker than the Grey14 white
     * (0xffffff) used for the empty state, bot responses and the query bar.
     */
    object Timeline {
      val background =
        {
          getFromThemeOrFallback(
            "Timeline.background",
            namedColor("ColorPalette.Grey12", "ColorPalette.Grey2", 0xebecf0, 0x2b2d30),
          )
        }

      object EmptyState {
        val background =
          {
            getFromThemeOrFallback(
              "Timeline.EmptyState.background",
              namedColor("ColorPalette.Grey14", "ColorPalette.Grey1", 0xffffff, 0x1e1f22),
            )
          }
        val border =
          {
            getFromThemeOrFallback(
              "Timeline.EmptyState.borderColor",
              namedColor("ColorPalette.Blue4", "ColorPalette.Blue8", 0x3574f0, 0x548af7),
            )
          }
      }

      object LinkLabel {
        val background =
          {
            getFromThemeOrFallback(
              "Timeline.LinkLabel.background",
              namedColor("ColorPalette.Blue12", "ColorPalette.Blue1", 0xedf3ff, 0x25324d),
            )
          }
        val foreground =
          {
            getFromThemeOrFallback(
              "Timeline.LinkLabel.foreground",
              namedColor("ColorPalette.Grey1", "ColorPalette.Grey12", 0x0, 0xdfe1e5),
            )
          }
        /**
         * Sibling objects name this member border, but here it is borderColor, so callers must use
         * this exact name.
         */
        val borderColor =
          {
            getFromThemeOrFallback(
              "Timeline.LinkLabel.borderColor",
              namedColor("ColorPalette.Blue4", "ColorPalette.Blue8", 0x3574f0, 0x548af7),
            )
          }
      }

      object Message {
        object BotResponse {
          val background =
            {
              getFromThemeOrFallback(
                "Timeline.Message.BotResponse.background",
                namedColor("ColorPalette.Grey14", "ColorPalette.Grey1", 0xffffff, 0x1e1f22),
              )
            }
          /**
           * This key ends in "border", unlike the "borderColor" suffix used by the other border
           * keys here.
           */
          val border =
            {
              getFromThemeOrFallback(
                "Timeline.Message.BotResponse.border",
                namedColor("ColorPalette.Grey11", "ColorPalette.Grey3", 0xdfe1e5, 0x393b40),
              )
            }

          /**
           * The defaults differ from the enclosing BotResponse background: Grey12/Grey3 against
           * Grey14/Grey1.
           */
          object VerifiedResponse {
            val background =
              {
                getFromThemeOrFallback(
                  "Timeline.Message.BotResponse.VerifiedResponse.background",
                  namedColor("ColorPalette.Grey12", "ColorPalette.Grey3", 0xebecf0, 0x393b40),
                )
              }
          }

          /**
           * Citations, UserQuery and the Info banner share the Grey13/Grey2 background defaults.
           */
          object Citations {
            val background =
              {
                getFromThemeOrFallback(
                  "Timeline.Message.BotResponse.Citations.background",
                  namedColor("ColorPalette.Grey13", "ColorPalette.Grey2", 0xf7f8fa, 0x2b2d30),
                )
              }
          }
        }

        object UserQuery {
          val background =
            {
              getFromThemeOrFallback(
                "Timeline.Message.UserQuery.background",
                namedColor("ColorPalette.Grey13", "ColorPalette.Grey2", 0xf7f8fa, 0x2b2d30),
              )
            }
        }
      }

      object Chunk {
        /**
         * Label.foreground is a general theme key rather than a palette entry, so when
         * "Timeline.Chunk.foreground" is unset, chunk text follows the theme's label color.
         */
        val foreground =
          {
            // The same property name is used for both light and dark themes.
            getFromThemeOrFallback(
              "Timeline.Chunk.foreground",
              namedColor("Label.foreground", lightThemeFallback = 0x0, darkThemeFallback = 0xdfe1e5),
            )
          }
        /**
         * Code chunk borders default to the same Grey12/Grey2 values as the timeline background.
         */
        val codeChunkBorder =
          {
            getFromThemeOrFallback(
              "Timeline.Chunk.codeChunkBorderColor",
              namedColor("ColorPalette.Grey12", "ColorPalette.Grey2", 0xebecf0, 0x2b2d30),
            )
          }
      }

      /**
       * QueryBar colors, like the QueryBar metrics, read keys without the "Timeline." prefix.
       */
      object QueryBar {
        val background =
          {
            getFromThemeOrFallback(
              "QueryBar.background",
              namedColor("ColorPalette.Grey14", "ColorPalette.Grey1", 0xffffff, 0x1e1f22),
            )
          }
        /**
         * The Grey11/Grey3 defaults match the Info banner border and the BotResponse border.
         */
        val border =
          {
            getFromThemeOrFallback(
              "QueryBar.borderColor",
              namedColor("ColorPalette.Grey11", "ColorPalette.Grey3", 0xdfe1e5, 0x393b40),
            )
          }
      }
    }
  }
}
