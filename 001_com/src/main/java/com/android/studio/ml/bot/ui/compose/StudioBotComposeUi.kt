/*
 * Resolves every size, spacing, corner and color of the bot's Compose UI from the IDE
 * look-and-feel, falling back to fixed values when the theme does not define a key. Dimension
 * getters read a theme key through the Jewel bridge helpers and replace a missing value with a
 * constant. Color getters go through rememberColor and retrieveColor, which try the specific key
 * first, then a light- or dark-specific palette key, then a constant. Every getter is @Composable
 * and wraps its lookup in remember keyed on JewelTheme.name, so it queries the registry once per
 * theme and again after a theme switch. The four SampleQuery functions instead return a
 * State<Color> that depends on the button's interaction state.
 */
package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.takeOrElse

import com.intellij.ui.JBColor

import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.jewel.bridge.JewelBridgeException
import org.jetbrains.jewel.bridge.retrieveArcAsCornerSizeOrDefault
import org.jetbrains.jewel.bridge.retrieveInsetsAsPaddingValues
import org.jetbrains.jewel.bridge.retrieveIntAsDpOrUnspecified
import org.jetbrains.jewel.bridge.toComposeColor
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.ButtonState
import org.jetbrains.jewel.ui.component.Typography
import org.jetbrains.jewel.ui.component.copyWithSize

/**
 * Theme-aware dimensions and colors, read from the current theme with hard-coded fallbacks.
 */
object StudioBotComposeUi {
  object General {
    /**
     * Builds on the label text style, replacing only size, weight and letter spacing. The caller's
     * fontSize wins over the base style's size, weight is always Medium, and the fixed spacing of
     * -1 sp tightens header text.
     */
    @Composable
    fun headerStyle(fontSize: TextUnit): TextStyle =
      Typography.labelTextStyle().copyWithSize(fontSize = fontSize, fontWeight = FontWeight.Medium, letterSpacing = (-1).sp)
  }

  /**
   * Holds the layout values shared by all banner kinds; the nested objects hold the colors for
   * each kind.
   */
  object BannerPanel {
    val borderWidth
      /**
       * The lookup yields an unspecified Dp when the key is absent, and takeOrElse turns that into
       * 1.dp. Because the remember key is the theme name, the lookup repeats only when the theme
       * changes.
       */
      @Composable get() = remember(JewelTheme.name) { retrieveIntAsDpOrUnspecified("Banner.borderWidth").takeOrElse { 1.dp } }

    val iconTextGap
      @Composable get() = remember(JewelTheme.name) { retrieveIntAsDpOrUnspecified("Banner.iconTextGap").takeOrElse { 8.dp } }

    val titleTextGap
      @Composable get() = remember(JewelTheme.name) { retrieveIntAsDpOrUnspecified("Banner.titleTextGap").takeOrElse { 8.dp } }

    val cornerSize
      /**
       * Reads the banner corner from the Info variant's key, so every banner kind gets the same
       * rounding, with 4 dp as the fallback.
       */
      @Composable get() = remember(JewelTheme.name) { retrieveArcAsCornerSizeOrDefault("Banner.Info.cornerRadius", CornerSize(4.dp)) }

    val padding
      @Composable get() = remember(JewelTheme.name) {
        // Insets are read as PaddingValues. Only a missing key is caught, which gives 8 dp on
        // every side; any other exception from the bridge propagates to the caller.
        try {
          retrieveInsetsAsPaddingValues("Banner.insets")
        }
        catch (_: JewelBridgeException.KeyNotFoundException) {
          PaddingValues(8.dp)
        }
      }

    /**
     * Each color passes its own key plus a dark and a light palette key with a constant for each;
     * rememberColor keeps only the pair that matches the current theme.
     */
    object Notice {
      val border
        @Composable get() =
          rememberColor("Banner.Notice.borderColor", "ColorPalette.Purple7", Color(0xFF955AE0), "ColorPalette.Purple4", Color(0xFF834DF0))

      val background
        @Composable get() =
          rememberColor("Banner.Notice.background", "ColorPalette.Purple1", Color(0xFF2F2936), "ColorPalette.Purple9", Color(0xFFF5EDFF))

      val foreground
        @Composable get() =
          rememberColor("Banner.Notice.foreground", "ColorPalette.Gray12", Color(0xFFDFE1E5), "ColorPalette.Gray1", Color(0xFF000000))
    }

    /**
     * Same lookup pattern as Notice. The foreground fallbacks here, in Notice, Error and Warning
     * are identical, so all banner kinds share text color unless the theme sets a per-kind key.
     */
    object Info {
      val border
        @Composable get() = rememberColor("Banner.Info.borderColor", "ColorPalette.Gray3", Color(0xFF393B40), "ColorPalette.Gray11", Color(0xFFDFE1E5))

      val background
        @Composable get() = rememberColor("Banner.Info.background", "ColorPalette.Gray2", Color(0xFF2B2D30), "ColorPalette.Gray13", Color(0xFFF7F8FA))

      val foreground
        @Composable get() =
          rememberColor("Banner.Info.foreground", "ColorPalette.Gray12", Color(0xFFDFE1E5), "ColorPalette.Gray1", Color(0xFF000000))
    }

    object Error {
      val border
        @Composable get() = rememberColor("Banner.Error.borderColor", "ColorPalette.Red3", Color(0xFF5E3838), "ColorPalette.Red9", Color(0xFFFAD4D8))

      val background
        @Composable get() = rememberColor("Banner.Error.background", "ColorPalette.Red1", Color(0xFF402929), "ColorPalette.Red12", Color(0xFFFFF7F7))

      val foreground
        @Composable get() =
          rememberColor("Banner.Error.foreground", "ColorPalette.Gray12", Color(0xFFDFE1E5), "ColorPalette.Gray1", Color(0xFF000000))
    }

    /**
     * Only border and background differ between banner kinds; the foreground keeps the shared
     * fallbacks.
     */
    object Warning {
      val border
        @Composable get() = rememberColor("Banner.Warning.borderColor", "ColorPalette.Yellow6", Color(0xFFD6AE58), "ColorPalette.Yellow2", Color(0xFFC27D04))

      val background
        @Composable get() = rememberColor("Banner.Warning.background", "ColorPalette.Yellow1", Color(0xFF3D3223), "ColorPalette.Yellow10", Color(0xFFFFFAEB))

      val foreground
        @Composable get() =
          rememberColor("Banner.Warning.foreground", "ColorPalette.Gray12", Color(0xFFDFE1E5), "ColorPalette.Gray1", Color(0xFF000000))
    }
  }

  object Onboarding {
    /**
     * Styling for the onboarding box, combining colors through rememberColor with dimensions read
     * under the Onboarding.Box key prefix.
     */
    object Box {
      val border
        @Composable get() = rememberColor("Onboarding.Box.borderColor", "ColorPalette.Blue8", Color(0xFF548AF7), "ColorPalette.Blue4", Color(0xFF3574F0))

      val background
        @Composable get() = rememberColor("Onboarding.Box.background", "ColorPalette.Gray1", Color(0xFF1E1F22), "ColorPalette.Gray14", Color(0xFFFFFFFF))

      val foreground
        @Composable get() =
          rememberColor("Onboarding.Box.foreground", "ColorPalette.Gray12", Color(0xFFDFE1E5), "ColorPalette.Gray1", Color(0xFF000000))

      val borderWidth
        @Composable get() = remember(JewelTheme.name) { retrieveIntAsDpOrUnspecified("Onboarding.Box.borderWidth").takeOrElse { 1.dp } }

      val cornerSize
        @Composable get() = remember(JewelTheme.name) { retrieveArcAsCornerSizeOrDefault("Onboarding.Box.cornerRadius", CornerSize(4.dp)) }

      val padding
        @Composable get() = remember(JewelTheme.name) {
          try {
            retrieveInsetsAsPaddingValues("Onboarding.Box.insets")
          }
          catch (_: JewelBridgeException.KeyNotFoundException) {
            // A missing insets key gives 12 dp on all four sides, wider than the banner's 8 dp.
            PaddingValues(12.dp)
          }
        }
    }
  }

  /**
   * Values for the conversation timeline and its nested parts: history, messages, empty state,
   * query box and notice.
   */
  object Timeline {
    val historyQueryBoxGapHeight
      @Composable get() = remember(JewelTheme.name) { retrieveIntAsDpOrUnspecified("Timeline.historyQueryBoxGapHeight").takeOrElse { 8.dp } }

    val background
      @Composable get() = rememberColor("Timeline.background", "ColorPalette.Gray2", Color(0xFF2B2D30), "ColorPalette.Gray12", Color(0xFFEBECF0))

    object History {
      val messageGapHeight
        // The key omits the History segment, so the theme must define it as Timeline.messageGap.
        @Composable get() = remember(JewelTheme.name) { retrieveIntAsDpOrUnspecified("Timeline.messageGap").takeOrElse { 8.dp } }

      val chunkGapHeight
        @Composable get() = remember(JewelTheme.name) { retrieveIntAsDpOrUnspecified("Timeline.chunkGap").takeOrElse { 12.dp } }

      val contentPadding
        @Composable get() = remember(JewelTheme.name) {
          try {
            retrieveInsetsAsPaddingValues("Timeline.History.padding")
          }
          catch (_: JewelBridgeException.KeyNotFoundException) {
            PaddingValues(8.dp)
          }
        }

      // Sizing for a single message row: avatar, column insets and the gap between chunks.
      object Message {
        val avatarSize
          @Composable get() = remember(JewelTheme.name) { retrieveIntAsDpOrUnspecified("Timeline.Message.avatarSize").takeOrElse { 32.dp } }

        val columnPadding
          @Composable get() = remember(JewelTheme.name) {
            try {
              retrieveInsetsAsPaddingValues("Timeline.Message.BotResponse.columnInsets")
            }
            catch (_: JewelBridgeException.KeyNotFoundException) {
              // Without the key, padding is 12 dp at the start, 8 dp at the top and end, and 0 dp
              // at the bottom, because PaddingValues defaults unspecified sides to zero.
              PaddingValues(start = 12.dp, top = 8.dp, end = 8.dp)
            }
          }

        val chunksGapHeight
          @Composable get() = remember(JewelTheme.name) { retrieveIntAsDpOrUnspecified("Timeline.Message.chunksGap").takeOrElse { 12.dp } }

        object UserQuestion {
          val padding
            @Composable get() = remember(JewelTheme.name) {
              try {
                retrieveInsetsAsPaddingValues("Timeline.Message.UserQuery.insets")
              }
              catch (_: JewelBridgeException.KeyNotFoundException) {
                // The two-argument PaddingValues means 8 dp horizontally and 4 dp vertically.
                PaddingValues(8.dp, 4.dp)
              }
            }

          val chipColor
            /**
             * Shares the QueryBar.pillColor key with QueryBox.chipColor, but its dark fallback
             * palette key is Gray4 instead of Gray3. In a dark theme without that key the two
             * chips therefore differ; in light themes they resolve the same way.
             */
            @Composable get() = rememberColor("QueryBar.pillColor", "ColorPalette.Gray4", Color(0xFF43454A), "ColorPalette.Gray11", Color(0xFFDFE1E5))
        }

        /**
         * Styling for the bot's reply bubble; the nested objects style the verified, citation and
         * file-usage panels inside it.
         */
        object BotResponse {
          val background
            @Composable get() =
              rememberColor("Timeline.Message.BotResponse.background", "ColorPalette.Gray1", Color(0xFF1E1F22), "ColorPalette.Gray14", Color(0xFFFFFFFF))

          val cornerRadius
            @Composable get() =
              remember(JewelTheme.name) { retrieveArcAsCornerSizeOrDefault("Timeline.Message.BotResponse.cornerRadius", CornerSize(20.dp)) }

          val padding
            @Composable get() = remember(JewelTheme.name) {
              try {
                retrieveInsetsAsPaddingValues("Timeline.Message.BotResponse.insets")
              }
              catch (_: JewelBridgeException.KeyNotFoundException) {
                PaddingValues(8.dp)
              }
            }

          /**
           * Same pattern as Citations and FileUsage: a background color, a corner radius
           * defaulting to 8 dp and inner padding defaulting to 8 dp, each under its own key.
           */
          object VerifiedResponse {
            val background
              @Composable get() = rememberColor(
                "Timeline.Message.BotResponse.VerifiedResponse.background",
                "ColorPalette.Gray3",
                Color(0xFF393B40),
                "ColorPalette.Gray12",
                Color(0xFFEBECF0)
              )

            val cornerRadius
              @Composable get() = remember(JewelTheme.name) {
                retrieveArcAsCornerSizeOrDefault("Timeline.Message.BotResponse.VerifiedResponse.cornerRadius", CornerSize(8.dp))
              }
            val innerPadding
              @Composable get() = remember(JewelTheme.name) {
                try {
                  retrieveInsetsAsPaddingValues("Timeline.Message.BotResponse.VerifiedResponse.insets")
                }
                catch (_: JewelBridgeException.KeyNotFoundException) {
                  PaddingValues(8.dp)
                }
              }
          }
          /**
           * Citations and FileUsage share the same fallback palette keys and defaults, so they
           * look alike unless the theme sets separate keys.
           */
          object Citations {
            val background
              @Composable get() = rememberColor(
                "Timeline.Message.BotResponse.Citations.background",
                "ColorPalette.Gray2",
                Color(0xFF2B2D30),
                "ColorPalette.Gray13",
                Color(0xFFF7F8FA)
              )

            val cornerRadius
              @Composable get() = remember(JewelTheme.name) {
                retrieveArcAsCornerSizeOrDefault("Timeline.Message.BotResponse.Citations.cornerRadius", CornerSize(8.dp))
              }
            val innerPadding
              @Composable get() = remember(JewelTheme.name) {
                try {
                  retrieveInsetsAsPaddingValues("Timeline.Message.BotResponse.Citations.insets")
                }
                catch (_: JewelBridgeException.KeyNotFoundException) {
                  PaddingValues(8.dp)
                }
              }
          }
          object FileUsage {
            val background
              @Composable get() = rememberColor(
                "Timeline.Message.BotResponse.FileUsage.background",
                "ColorPalette.Gray2",
                Color(0xFF2B2D30),
                "ColorPalette.Gray13",
                Color(0xFFF7F8FA)
              )

            val cornerRadius
              @Composable get() = remember(JewelTheme.name) {
                retrieveArcAsCornerSizeOrDefault("Timeline.Message.BotResponse.FileUsage.cornerRadius", CornerSize(8.dp))
              }
            val innerPadding
              @Composable get() = remember(JewelTheme.name) {
                try {
                  retrieveInsetsAsPaddingValues("Timeline.Message.BotResponse.FileUsage.insets")
                }
                catch (_: JewelBridgeException.KeyNotFoundException) {
                  PaddingValues(8.dp)
                }
              }
          }
        }

      }
    }

    /**
     * Spacing and link-style button colors shown when the timeline has no messages.
     */
    object EmptyState {
      val blurbSamplesGapHeight
        @Composable get() =
          remember(JewelTheme.name) { retrieveIntAsDpOrUnspecified("Timeline.EmptyState.blurbSamplesGapHeight").takeOrElse { 16.dp } }

      /**
       * The sample-query buttons read the Timeline.LinkLabel keys, so any theme change to those
       * keys restyles these buttons.
       */
      object SampleQuery {
        val samplesGapHeight
          @Composable get() = remember(JewelTheme.name) { retrieveIntAsDpOrUnspecified("Timeline.EmptyState.samplesGapHeight").takeOrElse { 10.dp } }

        val cornerSize
          @Composable get() = remember(JewelTheme.name) { retrieveArcAsCornerSizeOrDefault("Timeline.LinkLabel.cornerRadius", CornerSize(12.dp)) }

        val borderWidth
          @Composable get() = remember(JewelTheme.name) { retrieveIntAsDpOrUnspecified("Timeline.LinkLabel.borderWidth").takeOrElse { 1.dp } }

        val textArrowGapWidth
          @Composable get() = remember(JewelTheme.name) { retrieveIntAsDpOrUnspecified("Timeline.LinkLabel.textArrowGap").takeOrElse { 4.dp } }

        val padding
          @Composable get() = remember(JewelTheme.name) {
            try {
              retrieveInsetsAsPaddingValues("Timeline.LinkLabel.insets")
            }
            catch (_: JewelBridgeException.KeyNotFoundException) {
              PaddingValues(10.dp, 4.dp)
            }
          }

        /**
         * Picks one of four backgrounds from the button state, with the lookup and its fallbacks
         * resolved by retrieveColor. The result is wrapped in mutableStateOf inside remember keyed
         * on buttonState and the theme name, so a new State is built only when one of those
         * changes. isDark is not a remember key.
         */
        @Composable
        fun backgroundFor(buttonState: ButtonState, isDark: Boolean = JewelTheme.isDark): State<Color> =
          remember(buttonState, JewelTheme.name) {
            mutableStateOf(
              when {
                // Disabled is tested first, so a disabled button never gets the pressed or hovered
                // color, even if those flags are set.
                !buttonState.isEnabled -> {
                  retrieveColor(
                    "Timeline.LinkLabel.backgroundDisabled",
                    if (isDark) "ColorPalette.Gray5" else "ColorPalette.Gray12",
                    if (isDark) Color(0xFF4E5157) else Color(0xFFEBECF0)
                  )
                }

                // Pressed comes before hovered. A button that is both pressed and hovered
                // therefore gets backgroundPressed.
                buttonState.isPressed -> {
                  retrieveColor(
                    "Timeline.LinkLabel.backgroundPressed",
                    if (isDark) "ColorPalette.Blue3" else "ColorPalette.Blue10",
                    if (isDark) Color(0xFF35538F) else Color(0xFFC2D6FC)
                  )
                }

                buttonState.isHovered -> {
                  retrieveColor(
                    "Timeline.LinkLabel.backgroundHovered",
                    if (isDark) "ColorPalette.Blue2" else "ColorPalette.Blue11",
                    if (isDark) Color(0xFF2E436E) else Color(0xFFD4E2FF)
                  )
                }

                else -> {
                  // The normal color applies to an enabled button that is neither pressed nor
                  // hovered.
                  retrieveColor(
                    "Timeline.LinkLabel.backgroundNormal",
                    if (isDark) "ColorPalette.Blue1" else "ColorPalette.Blue12",
                    if (isDark) Color(0xFF25324D) else Color(0xFFEDF3FF)
                  )
                }
              }
            )
          }

        /**
         * Only two cases exist, so pressing or hovering does not change the text color. The
         * disabled case uses the Gray8 palette key in both themes and differs only in the
         * constant.
         */
        @Composable
        fun contentFor(buttonState: ButtonState, isDark: Boolean = JewelTheme.isDark): State<Color> =
          remember(buttonState, JewelTheme.name) {
            mutableStateOf(
              when {
                !buttonState.isEnabled -> {
                  retrieveColor(
                    "Timeline.LinkLabel.foregroundDisabled",
                    "ColorPalette.Gray8",
                    if (isDark) Color(0xFF868A91) else Color(0xFFA8ADBD)
                  )
                }

                else -> {
                  retrieveColor(
                    "Timeline.LinkLabel.foregroundNormal",
                    if (isDark) "ColorPalette.Gray12" else "ColorPalette.Gray1",
                    if (isDark) Color(0xFFDFE1E5) else Color(0xFF000000)
                  )
                }
              }
            )
          }

        /**
         * Uses the same precedence as backgroundFor (disabled, then pressed, then hovered, then
         * normal), so border and background always describe the same state.
         */
        @Composable
        fun borderFor(buttonState: ButtonState, isDark: Boolean = JewelTheme.isDark): State<Color> =
          remember(buttonState, JewelTheme.name) {
            mutableStateOf(
              when {
                !buttonState.isEnabled -> {
                  retrieveColor(
                    "Timeline.LinkLabel.borderDisabled",
                    if (isDark) "ColorPalette.Gray7" else "ColorPalette.Gray7",
                    if (isDark) Color(0xFF6F737A) else Color(0xFF818594)
                  )
                }

                buttonState.isPressed -> {
                  retrieveColor(
                    "Timeline.LinkLabel.borderPressed",
                    if (isDark) "ColorPalette.Blue4" else "ColorPalette.Blue2",
                    if (isDark) Color(0xFF375FAD) else Color(0xFF315FBD)
                  )
                }

                buttonState.isHovered -> {
                  retrieveColor(
                    "Timeline.LinkLabel.borderHovered",
                    if (isDark) "ColorPalette.Blue5" else "ColorPalette.Blue3",
                    if (isDark) Color(0xFF366ACE) else Color(0xFF3369D6)
                  )
                }

                else -> {
                  retrieveColor(
                    "Timeline.LinkLabel.borderNormal",
                    if (isDark) "ColorPalette.Blue8" else "ColorPalette.Blue4",
                    if (isDark) Color(0xFF548AF7) else Color(0xFF3574F0)
                  )
                }
              }
            )
          }

        /**
         * Only enabled versus disabled matters here. Every enabled state, including normal and
         * hovered, reads the key named iconTintPressed.
         */
        @Composable
        fun iconTintFor(buttonState: ButtonState, isDark: Boolean = JewelTheme.isDark): State<Color> =
          remember(buttonState, JewelTheme.name) {
            mutableStateOf(
              when {
                buttonState.isEnabled -> {
                  retrieveColor(
                    "Timeline.LinkLabel.iconTintPressed",
                    if (isDark) "ColorPalette.Gray11" else "ColorPalette.Blue2",
                    if (isDark) Color(0xFFCED0D6) else Color(0xFF6C707E)
                  )
                }

                else -> {
                  retrieveColor(
                    "Timeline.LinkLabel.iconTintDisabled",
                    "ColorPalette.Gray8",
                    if (isDark) Color(0xFF868A91) else Color(0xFFA8ADBD)
                  )
                }
              }
            )
          }
      }
    }

    /**
     * Styling for the input area where the user types a query: insets, text-area height limits,
     * border, colors and the completion popup width.
     */
    object QueryBox {
      val padding
        @Composable get() = remember(JewelTheme.name) {
          try {
            retrieveInsetsAsPaddingValues("QueryBar.insets")
          }
          catch (_: JewelBridgeException.KeyNotFoundException) {
            // Four arguments are start, top, end and bottom, so the fallback gives 12 dp on both
            // sides, none above and 6 dp below.
            PaddingValues(12.dp, 0.dp, 12.dp, 6.dp)
          }
        }

      val minTextAreaHeight
        /**
         * The getter caches the plain function's result per theme; the function itself reads the
         * registry on every call.
         */
        @Composable get() = remember(JewelTheme.name) { minTextAreaHeight() }

      @VisibleForTesting
      internal fun minTextAreaHeight() = retrieveIntAsDpOrUnspecified("QueryBar.minTextAreaHeight").takeOrElse { 50.dp }

      val maxTextAreaHeight
        @Composable get() = remember(JewelTheme.name) { maxTextAreaHeight() }

      @VisibleForTesting
      internal fun maxTextAreaHeight() = retrieveIntAsDpOrUnspecified("QueryBar.maxTextAreaHeight").takeOrElse { 200.dp }

      val borderWidth
        @Composable get() = remember(JewelTheme.name) { retrieveIntAsDpOrUnspecified("QueryBar.borderWidth").takeOrElse { 1.dp } }

      val textToolbarGapHeight
        @Composable get() = remember(JewelTheme.name) { retrieveIntAsDpOrUnspecified("QueryBar.textToolbarGapHeight").takeOrElse { 4.dp } }

      val cornerSize
        @Composable get() = remember(JewelTheme.name) { retrieveArcAsCornerSizeOrDefault("QueryBar.cornerRadius", CornerSize(4.dp)) }

      val background
        @Composable get() = rememberColor("QueryBar.background", "ColorPalette.Gray1", Color(0xFF1E1F22), "ColorPalette.Gray14", Color(0xFFFFFFFF))

      val borderColor
        @Composable get() = rememberColor("QueryBar.borderColor", "ColorPalette.Gray3", Color(0xFF393B40), "ColorPalette.Gray11", Color(0xFFDFE1E5))

      val chipColor
        /**
         * Reads the same key as Message.UserQuestion.chipColor, but uses the Gray3 dark fallback
         * key.
         */
        @Composable get() = rememberColor("QueryBar.pillColor", "ColorPalette.Gray3", Color(0xFF393B40), "ColorPalette.Gray11", Color(0xFFDFE1E5))

      val completionPopupWidth
        /**
         * Fallback width is 450 dp when the theme does not size the completion popup.
         */
        @Composable get() = remember(JewelTheme.name) { retrieveIntAsDpOrUnspecified("QueryBar.CompletionPopup.width").takeOrElse { 450.dp } }

      object ContextDrawer {
        val background
          /**
           * The primary key is just ContextDrawer, without a property suffix.
           */
          @Composable get() = rememberColor("ContextDrawer", "ColorPalette.Gray2", Color(0xFF27282E), "ColorPalette.Gray14", Color(0xFFFFFFFF))
      }
    }

    object ExperimentalNotice {
      val padding
        @Composable get() = remember(JewelTheme.name) {
          try {
            retrieveInsetsAsPaddingValues("ExperimentalNotice.insets")
          }
          catch (_: JewelBridgeException.KeyNotFoundException) {
            // Without the key the notice gets 12 dp on each side and 8 dp below, with no top
            // padding.
            PaddingValues(start = 12.dp, end = 12.dp, bottom = 8.dp)
          }
        }
    }
  }

  object Unsupported {
    object Banner {
      val cornerSize
        /**
         * The key is named cornerSize, not cornerRadius like the other corner keys; the fallback
         * is 8 dp.
         */
        @Composable get() = remember(JewelTheme.name) { retrieveArcAsCornerSizeOrDefault("Unsupported.Banner.cornerSize", CornerSize(8.dp)) }
    }
  }

  @Composable
  private fun rememberColor(key: String, darkFallbackKey: String, darkDefault: Color, lightFallbackKey: String, lightDefault: Color): Color {
    val isDark = JewelTheme.isDark
    // isDark is a remember key besides the theme name, so the cached color is recomputed if
    // darkness changes. In a dark theme with neither the key nor the dark fallback key defined,
    // the result is darkDefault.
    return remember(JewelTheme.name, isDark) {
      if (isDark) {
        retrieveColor(key, darkFallbackKey, darkDefault)
      }
      else {
        retrieveColor(key, lightFallbackKey, lightDefault)
      }
    }
  }

  /**
   * Retrieve a color from the JBColor registry with a default value specified.
   */
  private fun retrieveColor(key: String, backupKey: String?, default: Color): Color {
    // Lookup has three tiers, with Color.Unspecified meaning not found. For example, if the
    // primary key is missing and the backup key resolves, the backup color is returned and the
    // default is ignored.
    val color = retrieveColorStrictOrUnspecified(key)
    if (color.isSpecified) return color

    // A null backupKey skips the second lookup and goes straight to the default.
    val backup = backupKey?.let { retrieveColorStrictOrUnspecified(it) } ?: Color.Unspecified
    if (backup.isSpecified) return backup

    return default
  }

  /**
   * Reads one key from the JBColor registry, passing a marker color as the second argument, and
   * converts the result to a Compose color.
   */
  private fun retrieveColorStrictOrUnspecified(key: String): Color {
    return try {
      JBColor.get(key, JBColor.marker("JEWEL_JBCOLOR_MARKER")).toComposeColor()
    }
    catch (_: AssertionError) {
      null
    } ?: Color.Unspecified
  }
}
