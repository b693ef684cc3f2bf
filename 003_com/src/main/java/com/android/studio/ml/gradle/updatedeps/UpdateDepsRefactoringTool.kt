/*
 * Runs a dependency-upgrade flow as an agent tool. A live handler takes its continuation from the
 * tool context, publishes the offered upgrade groups as state, and suspends until the user accepts
 * or declines. It then rechecks validity under a read action, finishes the refactoring on the EDT
 * and records the resulting file changes in the context. A restored handler only rebuilds a frozen
 * state from a stored response status and ignores user input. Every state change republishes a
 * fresh OfferedUpgrades built from the shared library manager.
 */
package com.android.studio.ml.gradle.updatedeps

import com.android.ide.common.gradle.Version
import com.android.studio.ml.bot.agents.tools.dependency.DependencyUpdater
import com.android.studio.ml.bot.agents.tools.dependency.DependencyUpdaterState
import com.android.studio.ml.bot.agents.tools.dependency.LibraryUpgrade
import com.android.studio.ml.gradle.updatedeps.UpdateDependenciesProcessor.UpdateDependenciesContinuation
import com.android.studio.ml.releasenotes.MavenLibrary
import com.android.studio.ml.releasenotes.ReleaseNotesExtractorImpl
import com.android.studio.ml.releasenotes.ReleaseNotesQuery
import com.android.studio.ml.releasenotes.fetchers.ReleaseNotesFetcherFactory
import com.google.aiplugin.agents.NoArgs
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key

import java.net.URL

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * Starting point for TOOL execution.
 *
 * The TOOL abstraction creates a handler in 2 ways:
 *  - createHandler: this is the normal way to run the TOOL
 *  - restoreHandler: restores the state of a TOOL from a stored Response.
 *
 * The invocation sequence is:
 *
 * 1. createHandler
 * 2. The handler publishes the offered upgrades, grouped by library, in its state and
 *    waits for the user to accept or decline them.
 * 3. If the user accepted and the dependencies are still valid, finish the upgrade on the
 *    EDT and add the resulting file changes to the context.
 * 4. Whenever the state changes the tool provides some update to communicate the state of
 *    dependency update.
 *
 * For restored instances the state is hydrated from the response status and there is no
 * logic to wait and apply.
 */

@ToolDescription(
  summary = "Invokes the update dependencies refactoring",
  instructions = "It is not meant to be called by an LLM, but directly by custom agents.",
  examples = []
)
class UpdateDepsRefactoringTool : Tool<NoArgs> {

  override val name: String = "update_deps_refactoring"

  override fun getRunningDisplayText(args: NoArgs): String = "Starting update dependencies refactoring"

  override fun createHandler(context: ToolContext, args: NoArgs): ToolHandler = UpdateDepsRefactoringToolHandler(context)

  /**
   * The restore path never touches the continuation, so a stored response can be shown without the
   * refactoring session that produced it.
   */
  override fun restoreHandler(project: Project, args: NoArgs, response: Response): ToolHandler = RestoredUpdateDepsRefactoringToolHandler(response)

  override val statusMessage: String = "Waiting for user confirmation..."

  class RestoredUpdateDepsRefactoringToolHandler(response: Response) : ToolHandler, DependencyUpdater {

    /**
     * A null status is passed to the deserializer as an empty string, and the resulting state
     * never changes afterwards.
     */
    override val state: StateFlow<DependencyUpdaterState> =
      UpgradeStatusSerializer.deserialize(response.status ?: "").let { MutableStateFlow(it) }

    override suspend fun handle(): Response {
      // A restored handler only displays a past outcome, so calling handle throws
      // IllegalStateException.
      error("handle should not be invoked on a restored object")
    }

    override fun onMigrateToCatalogsSelected(isSelectedState: Boolean) {}

    override fun onLibraryGroupSelected(libraryGroup: LibraryUpgrade.GroupUpgrade, isSelected: Boolean) {}

    override fun onAcceptOrDecline(accepted: Boolean) {}
  }

  class UpdateDepsRefactoringToolHandler(override val context: ToolContext) : ToolHandler, DependencyUpdater {

    /**
     * requireNotNull makes construction fail with IllegalArgumentException unless the continuation
     * was stored under REFACTORING_CONTINUATION_KEY before createHandler ran.
     */
    private val continuation: UpdateDependenciesContinuation = requireNotNull(context.customContext.getUserData(REFACTORING_CONTINUATION_KEY))

    private val _state: MutableStateFlow<DependencyUpdaterState> = MutableStateFlow(DependencyUpdaterState.Initializing)

    override val state: StateFlow<DependencyUpdaterState> = _state.asStateFlow()

    /**
     * This is completed once by onAcceptOrDecline. Later calls to complete return false and are
     * ignored, so only the first answer counts.
     */
    private val userApproval: CompletableDeferred<Boolean> = CompletableDeferred()

    override suspend fun handle(): Response {
      // The state is published before the empty check, so the UI sees the offer even when nothing
      // can be upgraded.
      _state.value = findOfferedUpgrades(context.project, continuation)

      // With no groups, this returns before awaiting approval and does not serialize any status.
      if (continuation.libraryManager.groups.isEmpty()) return Response("No libraries to update")

      // Suspends until onAcceptOrDecline is called, and the user may toggle groups or catalog
      // migration in the meantime.
      val userApproved = userApproval.await()
      // Validity is checked after approval because the build files may have changed while the
      // handler waited for the user.
      val valid = runReadAction<Boolean> { continuation.stillValid() }
      if (!valid || !userApproved) {
        // When the dependencies are stale and the user also declined, the stale-dependencies
        // message takes precedence.
        val message = if (!valid) {
          "Dependencies have changed, start over again."
        }
        else {
          "User Cancelled"
        }
        val result = DependencyUpdaterState.UpgradeResult.Error(message)
        _state.value = result
        return Response(status = UpgradeStatusSerializer.serialize(result))
      }

      // finish runs on the EDT and returns false on failure, and that failure becomes an Error
      // result below.
      val status = withContext(Dispatchers.EDT) {
        continuation.finish()
      }
      if (!status) {
        val result = DependencyUpdaterState.UpgradeResult.Error("Failed to update dependencies")
        _state.value = result
        return Response(status = UpgradeStatusSerializer.serialize(result))
      }

      // Only the groups still marked included at this point are reported, keyed by artifact.
      val result = DependencyUpdaterState.UpgradeResult.Upgraded(findSelectedUpgrades(continuation.libraryManager))
      _state.value = result
      // Changes that asFileChange maps to null are skipped. If context.changes is null, nothing is
      // recorded.
      for (change in continuation.agentChanges) {
        val change = asFileChange(change)
        if (change != null) {
          context.changes?.add(change)
        }
      }
      return Response(UpgradeStatusSerializer.serialize(result))
    }

    /**
     * Each toggle rebuilds the whole offered state so the UI reflects the manager's current flags.
     */
    override fun onMigrateToCatalogsSelected(isSelectedState: Boolean) {
      continuation.libraryManager.migrateToCatalog = isSelectedState
      _state.value = findOfferedUpgrades(context.project, continuation)
    }

    /**
     * A UI group is identified by its head artifact plus its included upgrades. For example, a BOM
     * group for A with members B and C yields the set {A, B, C}.
     */
    override fun onLibraryGroupSelected(libraryGroup: LibraryUpgrade.GroupUpgrade, isSelected: Boolean) {
      val artifactsIds = buildSet {
        add(libraryGroup.artifact)
        addAll(libraryGroup.includedUpgrades.map { it.artifact })
      }

      // The first manager group whose artifact set equals that set is toggled. If none matches,
      // nothing changes, but the state is still republished.
      continuation.libraryManager.groups.firstOrNull { it.libraries.map { it.artifact }.toSet() == artifactsIds }?.let {
        it.included = isSelected
      }
      _state.value = findOfferedUpgrades(context.project, continuation)
    }

    override fun onAcceptOrDecline(accepted: Boolean) {
      userApproval.complete(accepted)
    }
  }

  companion object {

    /**
     * Callers must store the continuation under this key in the context's custom user data before
     * the tool is created.
     */
    val REFACTORING_CONTINUATION_KEY: Key<UpdateDependenciesContinuation> =
      Key.create("update_deps_refactoring.continuation")

    /**
     * Groups are sorted, and each group's first library becomes the head entry. The remaining
     * libraries become bomVersions, so a group with an empty library list would throw in first().
     * Indirect dependencies get no release-notes URL.
     */
    private fun UpdateDepsRefactoringToolHandler.findOfferedUpgrades(project: Project, continuation: UpdateDependenciesContinuation): DependencyUpdaterState.OfferedUpgrades {
      return DependencyUpdaterState.OfferedUpgrades(
        continuation.libraryManager.groups.sorted().map {
          LibraryUpgrade.GroupUpgrade(
            it.libraries.first().artifact,
            it.libraries.first().fromVersion,
            it.libraries.first().toVersion,
            included = it.included,
            bomVersions = it.libraries.drop(1).map {
              LibraryUpgrade.IndividualUpgrade(
                artifact = it.artifact,
                fromVersion = it.fromVersion,
                toVersion = it.toVersion,
                releaseNotesUrl = getReleaseNotesUrl(it)
              )
            },
            releaseNotesUrl = getReleaseNotesUrl(it.libraries.first()),
            bom = it.libraries.first().isBom,
            uiGroup = it.asUiGroup()
          )
        },
        indirectDependencies = continuation.libraryManager.indirectDependencies.values.map {
          LibraryUpgrade.IndividualUpgrade(
            artifact = it.artifact,
            fromVersion = it.fromVersion,
            toVersion = it.toVersion,
            releaseNotesUrl = null,
          )
        },
        migrateToCatalogs = continuation.libraryManager.migrateToCatalog,
        true
      )
    }

    /**
     * Builds a Maven coordinate at the current version and asks for notes up to the target
     * version. It returns null when the factory has no fetcher for that library.
     */
    private fun UpdateDepsRefactoringToolHandler.getReleaseNotesUrl(upgradedLibrary: UpgradedLibrary): URL? {
      val mavenLibrary = MavenLibrary(
        groupId = upgradedLibrary.groupId(),
        artifactId = upgradedLibrary.artifactId(),
        version = Version.parse(upgradedLibrary.fromVersion)
      )
      val query = ReleaseNotesQuery(mavenLibrary, upgradedLibrary.toVersion)
      val fetcher = ReleaseNotesFetcherFactory.create(mavenLibrary) ?: return null
      return ReleaseNotesExtractorImpl(fetcher).getReleaseNotesUrl(query)
    }

    private fun String.stripVersionBrackets(): String {
      if (this.startsWith('[') && this.endsWith(']')) {
        return substring(1, length - 1)
      }
      return this
    }

    /**
     * associateBy keeps the last library for a repeated artifact, and toSortedMap orders the
     * entries by artifact string.
     */
    private fun findSelectedUpgrades(manager: UpgradedLibraryManager): Map<String, LibraryUpgrade.IndividualUpgrade> {
      return manager
        .getIncludedLibraries()
        .map { upgradedLibrary ->
          LibraryUpgrade.IndividualUpgrade(
            artifact = upgradedLibrary.artifact,
            fromVersion = upgradedLibrary.fromVersion,
            toVersion = upgradedLibrary.toVersion,
            releaseNotesUrl = null
          )
        }
        .associateBy { it.artifact }
        .toSortedMap()
    }
  }

}
