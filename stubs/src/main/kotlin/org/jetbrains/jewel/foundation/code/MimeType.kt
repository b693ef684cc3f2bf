// Stands in for Jewel's code MIME type: a type such as `text/kotlin`, with optional `;` parameters.
package org.jetbrains.jewel.foundation.code

@JvmInline
value class MimeType(private val value: String) {
  /** This type without its parameters. */
  fun base(): MimeType = MimeType(value.substringBefore(';').trim())

  override fun toString(): String = value

  object Known {
    val TEXT = MimeType("text/plain")
  }
}
