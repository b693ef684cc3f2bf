package com.android.studio.ml.bot.parse

import com.android.tools.idea.studiobot.MimeType

/** Tells the language of a piece of code from its text. */
class LanguageRecognizer {
  private fun rx(s: String) = Regex(s, RegexOption.MULTILINE)
  private val gradleKts = rx("""^\s*(implementation|api|testImplementation|androidTestImplementation|kapt|ksp|id|alias)\s*\(""")
  private val gradle = rx("""^\s*(implementation|api|testImplementation|androidTestImplementation|classpath|id)\s+['"]""")
  private val java = rx("""^\s*(import\s+[\w.*]+;|package\s+[\w.]+;|(public|private|protected)\s+(?!((internal|data|sealed|abstract|open|override|suspend|inline|const|lateinit)\s+)*(fun|val|var|object)\s).*[;{]\s*$)""")
  private val kotlin = rx("""^\s*((public |private |internal |data |sealed |abstract |open |suspend |inline )*(fun|val|var|class|object|interface)\s|@Composable|import\s+[\w.*`]+\s*$|package\s+[\w.]+\s*$)""")
  private val toml = rx("""^\s*\[[\w.-]+]\s*$""")

  /**
   * The language of [text], or null if it is not told. When [text] alone tells nothing, as in the
   * later part of a code block split in two, it is read after the [previous] block's text.
   * [previous] naming a build script or manifest file picks the build script or manifest type.
   */
  fun recognize(text: String, previous: String? = null): MimeType? {
    val t = text.trim()
    val type = when {
      t.isEmpty() -> null
      t.startsWith("<") -> when {
        "<svg" in t -> MimeType.SVG
        "<manifest" in t -> MimeType.MANIFEST
        "<resources" in t -> MimeType.RESOURCE
        else -> MimeType.XML
      }
      gradleKts.containsMatchIn(t) && ("dependencies" in t || "plugins" in t) -> MimeType.GRADLE_KTS
      gradle.containsMatchIn(t) -> MimeType.GRADLE
      java.containsMatchIn(t) -> MimeType.JAVA
      kotlin.containsMatchIn(t) -> MimeType.KOTLIN
      toml.containsMatchIn(t) && '=' in t -> MimeType.TOML
      (t.startsWith("{") && t.endsWith("}") || t.startsWith("[") && t.endsWith("]")) && '"' in t -> MimeType.JSON
      else -> null
    }
    return when {
      type == null -> previous?.let { recognize(it + "\n" + text) }
      previous == null -> type
      type == MimeType.KOTLIN && ".gradle.kts" in previous -> MimeType.GRADLE_KTS
      type == MimeType.XML && "AndroidManifest.xml" in previous -> MimeType.MANIFEST
      else -> type
    }
  }
}
