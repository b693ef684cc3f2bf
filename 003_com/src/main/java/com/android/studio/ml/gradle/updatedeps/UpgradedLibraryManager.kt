package com.android.studio.ml.gradle.updatedeps

import com.android.studio.ml.bot.agents.tools.dependency.DependencyUpdaterState.UpgradeResult
import com.android.studio.ml.bot.agents.tools.dependency.LibraryUpgrade

/** A library the project declares at [fromVersion], offered at the repository's newer [toVersion]; [artifact] is `group:name`. */
data class UpgradedLibrary(val artifact: String, val fromVersion: String, val toVersion: String) {
  val isBom: Boolean get() = artifactId().endsWith("bom")

  fun groupId(): String = artifact.substringBefore(':')

  fun artifactId(): String = artifact.substringAfter(':')
}

/** Libraries of one Maven group that move between the same versions, and so are upgraded together; [included] while the user keeps them. */
class UpgradedLibraryGroup(val libraries: List<UpgradedLibrary>, var included: Boolean = true) : Comparable<UpgradedLibraryGroup> {
  /** The section the group is listed under: its Maven group. */
  fun asUiGroup(): String = libraries.first().groupId()

  override fun compareTo(other: UpgradedLibraryGroup) = libraries.first().artifact.compareTo(other.libraries.first().artifact)
}

/**
 * The upgrades offered for a project: [groups] the user picks from, whether the upgraded libraries move to the version catalog
 * ([migrateToCatalog]), and the libraries declared without a version whose version comes from an upgraded BOM ([indirectDependencies], by artifact).
 */
class UpgradedLibraryManager(
  val groups: List<UpgradedLibraryGroup>,
  val indirectDependencies: Map<String, UpgradedLibrary>,
  var migrateToCatalog: Boolean = false,
) {
  fun getIncludedLibraries(): List<UpgradedLibrary> = groups.filter { it.included }.flatMap { it.libraries }
}

/** The status text of an upgrade's result, which the model reads and a restored call shows again. */
object UpgradeStatusSerializer {
  private const val ERROR = "Error: "

  fun serialize(result: UpgradeResult): String = when (result) {
    is UpgradeResult.Error -> ERROR + result.message
    is UpgradeResult.Upgraded ->
      result.upgrades.values.joinToString("\n") { "- ${it.artifact}: ${it.fromVersion} -> ${it.toVersion}" }
  }

  fun deserialize(status: String): UpgradeResult {
    if (status.startsWith(ERROR)) return UpgradeResult.Error(status.removePrefix(ERROR))
    val upgrades = status.lines().mapNotNull { Regex("""^- (\S+): (\S+) -> (\S+)$""").find(it)?.destructured }.associate { (artifact, from, to) ->
      artifact to LibraryUpgrade.IndividualUpgrade(artifact, from, to, null)
    }
    return UpgradeResult.Upgraded(upgrades)
  }
}
