// Stand-in for the host's Gradle dependency notation and versions: `group:name:version` strings, and versions ordered by their numeric parts, then by text.
package com.android.ide.common.gradle

class Dependency(val group: String?, val name: String, val version: String?) {
  override fun toString() = listOfNotNull(group, name, version).joinToString(":")

  companion object {
    @JvmStatic fun parse(notation: String): Dependency = notation.split(':').let { Dependency(it.getOrNull(0), it.getOrElse(1) { "" }, it.getOrNull(2)) }
  }
}

class Version private constructor(private val text: String) : Comparable<Version> {
  private val parts = text.split('.', '-', '+').filter { it.isNotEmpty() }

  /** Part by part: numbers by value, a number after a word; a release after its pre-release (`1.0` after `1.0-beta`). */
  override fun compareTo(other: Version): Int {
    for (i in 0 until maxOf(parts.size, other.parts.size)) {
      val a = parts.getOrNull(i)
      val b = other.parts.getOrNull(i)
      if (a == null || b == null) return if (a == null) (if (b!!.toIntOrNull() != null) -1 else 1) else (if (a.toIntOrNull() != null) 1 else -1)
      val c = compareValuesBy(a, b, { it.toIntOrNull() != null }, { it.toIntOrNull() ?: 0 }, { it })
      if (c != 0) return c
    }
    return 0
  }

  override fun equals(other: Any?) = other is Version && compareTo(other) == 0
  override fun hashCode() = parts.hashCode()
  override fun toString() = text

  companion object {
    @JvmStatic fun parse(text: String) = Version(text)
  }
}
