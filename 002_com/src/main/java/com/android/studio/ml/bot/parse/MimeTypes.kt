package com.android.studio.ml.bot.parse

import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.forVirtualFile
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.fileTypes.PlainTextLanguage
import org.jetbrains.kotlin.idea.KotlinLanguage

typealias MimeType = com.android.tools.idea.studiobot.MimeType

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

@JvmName("isKotlinType") fun MimeType?.isKotlin() = isKotlin

@JvmName("isJavaType") fun MimeType?.isJava() = isJava

@JvmName("isKotlinOf") fun isKotlin(mimeType: MimeType?) = mimeType.isKotlin

@JvmName("isJavaOf") fun isJava(mimeType: MimeType?) = mimeType.isJava

/** Whether this is a type of plain text, such as code (`text/...`). */
fun MimeType.isText() = value.startsWith("text/")

/** The type of code in [language]: `text/` and its file type's lower-case name, plain text for plain text; null without a file type. */
fun MimeType.Companion.fromLanguage(language: Language): MimeType? =
  language.associatedFileType?.let { if (it is PlainTextFileType) TEXT else MimeType("text/" + it.name.lowercase()) }

/** The type a code fence's language name stands for, as answers are read (`kotlin`: `text/kotlin`). */
fun MimeType.Companion.fromMarkdownLanguageName(name: String) = MimeType("text/" + name.lowercase())

/** The language name of a code fence of this type (`text/kotlin`: `kotlin`); null for types other than text. */
fun MimeType.markdownLanguageName(): String? = base().value.takeIf { isText() }?.removePrefix("text/")

/** The type of the editor's file. */
val Editor.language: MimeType? get() = project?.let { MimeType.forVirtualFile(it, virtualFile) }
