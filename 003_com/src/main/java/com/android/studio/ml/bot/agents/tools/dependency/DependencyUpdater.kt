package com.android.studio.ml.bot.agents.tools.dependency

import java.net.URL
import kotlinx.coroutines.flow.StateFlow

/** A tool call that offers library upgrades: the chat shows its [state] and hands on the user's choices. */
interface DependencyUpdater {
  val state: StateFlow<DependencyUpdaterState>

  fun onMigrateToCatalogsSelected(isSelectedState: Boolean)

  fun onLibraryGroupSelected(libraryGroup: LibraryUpgrade.GroupUpgrade, isSelected: Boolean)

  fun onAcceptOrDecline(accepted: Boolean)
}

sealed interface DependencyUpdaterState {
  data object Initializing : DependencyUpdaterState

  /** The upgrades offered, waiting for the user's answer; [canMigrateToCatalogs] when moving them to the version catalog is offered. */
  data class OfferedUpgrades(
    val upgrades: List<LibraryUpgrade.GroupUpgrade>,
    val indirectDependencies: List<LibraryUpgrade.IndividualUpgrade>,
    val migrateToCatalogs: Boolean,
    val canMigrateToCatalogs: Boolean,
  ) : DependencyUpdaterState

  sealed interface UpgradeResult : DependencyUpdaterState {
    data class Error(val message: String) : UpgradeResult

    /** The libraries upgraded, by artifact. */
    data class Upgraded(val upgrades: Map<String, LibraryUpgrade.IndividualUpgrade>) : UpgradeResult
  }
}

/** One library's upgrade, with its release notes' page where one is known. */
sealed class LibraryUpgrade {
  abstract val artifact: String
  abstract val fromVersion: String
  abstract val toVersion: String
  abstract val releaseNotesUrl: URL?

  data class IndividualUpgrade(
    override val artifact: String,
    override val fromVersion: String,
    override val toVersion: String,
    override val releaseNotesUrl: URL?,
  ) : LibraryUpgrade()

  /** A group's first library, with the others of the group ([bomVersions]) that move with it; [uiGroup] is the section it is listed under. */
  data class GroupUpgrade(
    override val artifact: String,
    override val fromVersion: String,
    override val toVersion: String,
    val included: Boolean,
    val bomVersions: List<IndividualUpgrade>,
    override val releaseNotesUrl: URL?,
    val bom: Boolean,
    val uiGroup: String,
  ) : LibraryUpgrade() {
    val includedUpgrades: List<IndividualUpgrade> get() = bomVersions
  }
}
