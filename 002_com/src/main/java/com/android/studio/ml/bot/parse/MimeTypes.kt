package com.android.studio.ml.bot.parse

import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeRegistry

/** [mimeType] without its parameters. */
fun base(mimeType: MimeType): MimeType = mimeType.base()

/** The registered file type named like [mimeType]'s base subtype (`text/kotlin`: Kotlin), if any. */
fun fileType(mimeType: MimeType): FileType? =
  base(mimeType).value.substringAfter('/').let { name -> FileTypeRegistry.getInstance().registeredFileTypes.firstOrNull { it.name.equals(name, ignoreCase = true) } }
