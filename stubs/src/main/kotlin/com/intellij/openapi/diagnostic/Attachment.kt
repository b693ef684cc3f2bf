// Stand-in for the host's exception attachment: the core's copy lacks the bytes constructor, so this one comes first on the class path.
package com.intellij.openapi.diagnostic

class Attachment(val path: String, val bytes: ByteArray, val displayText: String) {
  constructor(path: String, content: String) : this(path, content.toByteArray(), content)
  constructor(path: String, throwable: Throwable) : this(path, throwable.stackTraceToString())

  override fun toString(): String = displayText

  companion object {
    @JvmField val EMPTY_ARRAY: Array<Attachment> = emptyArray()
  }
}
