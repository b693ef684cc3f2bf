// Stand-in for the host's Maven coordinate: `group:artifact:version`, the version possibly `+` (any).
package com.android.ide.common.repository

import com.android.ide.common.gradle.Version

class GradleCoordinate(val groupId: String, val artifactId: String, val revision: String) {
  val lowerBoundVersion: Version get() = Version.parse(revision.removeSuffix("+").trimEnd('.').ifEmpty { "0" })

  fun isSameArtifact(other: GradleCoordinate) = groupId == other.groupId && artifactId == other.artifactId

  override fun toString() = "$groupId:$artifactId:$revision"
  override fun equals(other: Any?) = other is GradleCoordinate && toString() == other.toString()
  override fun hashCode() = toString().hashCode()

  companion object {
    /** Null unless the text has a group, an artifact and a version. */
    @JvmStatic fun parseCoordinateString(text: String): GradleCoordinate? =
      text.trim().split(':').takeIf { p -> p.size == 3 && p.all { it.isNotBlank() } }?.let { GradleCoordinate(it[0], it[1], it[2]) }
  }
}
