package com.android.studio.ml.bot.parse

import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.PlainTextLanguage
import org.jetbrains.kotlin.idea.KotlinLanguage

/** [mimeType] without its parameters. */
fun base(mimeType: MimeType): MimeType = mimeType.base()

/** The registered file type named like [mimeType]'s base subtype (`text/kotlin`: Kotlin), if any. */
fun fileType(mimeType: MimeType): FileType? =
  base(mimeType).value.substringAfter('/').let { name -> FileTypeRegistry.getInstance().registeredFileTypes.firstOrNull { it.name.equals(name, ignoreCase = true) } }
/** This type in one spelling: lower case, each parameter after "; ". */
fun MimeType.normalize(): MimeType = MimeType(value.lowercase().split(';').joinToString("; ") { it.trim() })

/** The IDE language of code of this type; plain text where the IDE has none. */
fun MimeType?.ideLanguage(): Language = when (val b = this?.base()) {
  null -> PlainTextLanguage.INSTANCE
  MimeType.KOTLIN -> KotlinLanguage.INSTANCE
  else -> Language.findInstancesByMimeType(b.value).firstOrNull() ?: PlainTextLanguage.INSTANCE
}

val MimeType?.isKotlin: Boolean get() = this?.base() == MimeType.KOTLIN

val MimeType?.isJava: Boolean get() = this?.base() == MimeType.JAVA
