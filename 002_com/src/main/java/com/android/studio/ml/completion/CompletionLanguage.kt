package com.android.studio.ml.completion

import com.android.studio.ml.bot.parse.fileType
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.fileTypes.FileType

enum class CompletionLanguage(val mimeType: MimeType) {
  KOTLIN(MimeType.KOTLIN),
  JAVA(MimeType.JAVA),
  XML(MimeType.XML);

  companion object {
    // Keyed by file type name; languages without a known file type are left out.
    private val languageByFileType = entries.mapNotNull { lang -> lang.fileType?.let { it.name to lang } }.toMap()

    /**
     * Returns null when the file type's name matches no supported language.
     */
    fun from(fileType: FileType) = languageByFileType[fileType.name]
    fun isSupportedFileType(fileType: FileType) = fileType.name in languageByFileType
  }

  /**
   * May be null, and such a language is never matched by a file type.
   */
  val fileType = fileType(mimeType)
}
