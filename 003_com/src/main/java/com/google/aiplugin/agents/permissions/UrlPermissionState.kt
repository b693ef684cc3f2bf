package com.google.aiplugin.agents.permissions

/**
 * State for a [UrlPermission].
 *
 * @property included List of URLs that are explicitly allowed.
 * @property excluded List of URLs that are explicitly denied.
 */
data class UrlPermissionState(
    val included: List<String> = emptyList(),
    val excluded: List<String> = emptyList(),
) : PermissionState() {
  override fun toString() = "included=$included, excluded=$excluded"

  /**
   * Entries are joined by one space, the lists by two: ["a","b"] and ["c"] give "a b  c".
   */
  override fun toSerializedString() =
      included.joinToString(" ") + "  " + excluded.joinToString(" ")

  companion object {
    fun fromSerializedString(s: String): UrlPermissionState {
      val sep = s.indexOf("  ")
      // sep is 0 when included is empty and length - 2 when excluded is empty.
      val included = if (sep == 0) emptyList() else s.substring(0, sep).split(" ")
      val excluded = if (sep == s.length - 2) emptyList() else s.substring(sep + 2).split(" ")
      return UrlPermissionState(included, excluded)
    }
  }
}
