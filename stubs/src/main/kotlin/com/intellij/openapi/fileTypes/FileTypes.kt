// Stand-in for the host's standard file types.
package com.intellij.openapi.fileTypes

object FileTypes {
  @JvmField val PLAIN_TEXT: LanguageFileType = PlainTextFileType.INSTANCE
}
