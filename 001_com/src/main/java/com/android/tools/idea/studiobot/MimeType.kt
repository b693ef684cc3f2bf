package com.android.tools.idea.studiobot

/** A MIME type such as `text/kotlin`; a `role` parameter tells apart files of one base type. */
@JvmInline
value class MimeType(val value: String) {
  /** This type without its parameters, e.g. [XML] for [MANIFEST]. */
  fun base(): MimeType = MimeType(value.substringBefore(';').trim())

  override fun toString(): String = value

  /** The type's name for a reader, by its role where it has one: "Gradle", "Kotlin", "Xml". */
  fun displayName(): String = value.substringAfter("role=", "").ifEmpty { base().value.substringAfter('/') }.replaceFirstChar { it.uppercase() }

  companion object {
    val TEXT = MimeType("text/plain")
    val UNKNOWN = MimeType("text/unknown")
    val KOTLIN = MimeType("text/kotlin")
    val JAVA = MimeType("text/java")
    val GROOVY = MimeType("text/groovy")
    val XML = MimeType("text/xml")
    val MANIFEST = MimeType("text/xml; role=manifest")
    val RESOURCE = MimeType("text/xml; role=resource")
    val GRADLE = MimeType("text/groovy; role=gradle")
    val GRADLE_KTS = MimeType("text/kotlin; role=gradle")
    val TOML = MimeType("text/toml")
    val JSON = MimeType("text/json")
    val PROPERTIES = MimeType("text/properties")
    val PROGUARD = MimeType("text/proguard")
    val PROTO = MimeType("text/proto")
    val AIDL = MimeType("text/aidl")
    val AGSL = MimeType("text/agsl")
    val SQL = MimeType("text/sql")
    val REGEX = MimeType("text/regex")
    val C = MimeType("text/c")
    val CPP = MimeType("text/c++")
    val DART = MimeType("text/dart")
    val RUST = MimeType("text/rust")
    val PYTHON = MimeType("text/python")
    val SHELL = MimeType("text/shell")
    val JAVASCRIPT = MimeType("text/javascript")
    val TYPESCRIPT = MimeType("text/typescript")
    val SVG = MimeType("image/svg+xml")
    val PNG = MimeType("image/png")
    val JPEG = MimeType("image/jpeg")
    val WEBP = MimeType("image/webp")
    val HEIF = MimeType("image/heif")
    val HEIC = MimeType("image/heic")
    val MP4 = MimeType("video/mp4")
  }
}
