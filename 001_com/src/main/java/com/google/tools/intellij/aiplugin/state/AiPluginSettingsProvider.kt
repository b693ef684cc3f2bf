/*
 * Keeps AI plugin settings in one mutable AiPluginSettings object, which the IDE saves to
 * aiPluginSettings.xml through getState and restores through loadState. Getters and setters read
 * and write that object's fields directly. The CAIC project and the privacy banner dismissal are
 * stored per user, in maps keyed by email. caicProjectSettingState republishes the current user's
 * project id when the authentication state changes, when state is loaded, and when
 * updateCaicProject runs; no other setter emits.
 */
package com.google.tools.intellij.aiplugin.state

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.Authenticator
import com.google.cloud.tools.intellij.project.CloudProject
import com.google.tools.intellij.aiplugin.integration.isIntegrationTestMode
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.RoamingType
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.datetime.Instant

/**
 * Persists AI-specific plugin settings.
 */
@State(
  name = "AiPluginSettings",
  storages = [Storage(value = "aiPluginSettings.xml", roamingType = RoamingType.DEFAULT)],
)
@Service
@StabilityInferred(parameters = 0)
class AiPluginSettingsProvider(private val coroutineScope: CoroutineScope) : PersistentStateComponent<AiPluginSettings> {

  /**
   * Volatile makes the whole-object swap done in loadState visible to other threads that go
   * through this reference.
   */
  @Volatile
  private var aiPluginSettings = AiPluginSettings()

  /**
   * Starts at null; as a StateFlow it drops an emission equal to its current value, and tryEmit on
   * it always succeeds.
   */
  private val _caicProjectSettingState = MutableStateFlow<String?>(null)
  val caicProjectSettingState: StateFlow<String?> = _caicProjectSettingState.asStateFlow()

  init {
    // Emits the CAIC project stored for the current user whenever the authentication state changes.
    // If no user is logged in, null is emitted.
    Authenticator.current()
      .authenticationState
      .onEach {
        // The default argument reads the logged-in email at each call, so after a logout this
        // emits null.
        _caicProjectSettingState.tryEmit(getCaicProjectIdStoredInSettings())
      }
      .launchIn(coroutineScope)

    // The test project is written only into the in-memory settings, so a later loadState call
    // replaces it.
    if (isIntegrationTestMode()) {
      updateCaicProject(
        CloudProject(
          "test_project_name",
          "test_project_id",
          null,
          "test_user_email"
        )
      )
    }
  }

  fun updateShortcutNotificationShown(value: Boolean) {
    aiPluginSettings.shortcutNotificationShown = value
  }

  fun isShortcutNotificationShown(): Boolean? {
    return aiPluginSettings.shortcutNotificationShown
  }

  /**
   * A missing email, a missing entry and a blank id all return null; for example, an entry whose
   * gcpProjectId is "  " yields null.
   */
  fun getCaicProjectIdStoredInSettings(email: String? = Authenticator.current().loggedInUser?.email): String? {
    return if (email == null) {
      null
    } else {
      aiPluginSettings.gcpProjectByEmail[email]?.gcpProjectId?.takeIf { it.isNotBlank() }
    }
  }

  /**
   * The time is stored as whole epoch seconds, so an instant 10.7 s after the epoch reads back as
   * 10 s.
   */
  fun getLastLicenseNotification(): Instant? = aiPluginSettings.lastLicenseNotification?.let {
    Instant.fromEpochSeconds(it)
  }

  fun getPrivacyBannerDismissed(): PrivacyBannerDismissalInfo {
    // Both a logged-out state and the absence of an entry for the email return NOT_DISMISSED.
    val email = Authenticator.current().loggedInUser?.email ?: return PrivacyBannerDismissalInfo(DismissalType.NOT_DISMISSED)
    return aiPluginSettings.privacyBannerDismissedByEmail[email] ?: PrivacyBannerDismissalInfo(DismissalType.NOT_DISMISSED)
  }

  fun getLastLoggedInEmail(): String = aiPluginSettings.lastLoggedInEmail.orEmpty()

  fun setGotItTooltipsShown(value: Boolean) {
    aiPluginSettings.gotItToolTipsShown = value
  }

  fun getGotItTooltipsShown(): Boolean = aiPluginSettings.gotItToolTipsShown

  fun updateCaicProject(cloudProject: CloudProject) {
    // A new map is built with + rather than mutated, which replaces any entry for the same
    // username; a blank project id is emitted as null, matching getCaicProjectIdStoredInSettings.
    aiPluginSettings.gcpProjectByEmail = aiPluginSettings.gcpProjectByEmail + mapOf(cloudProject.googleUsername to GcpProjectSettings(cloudProject.projectId, cloudProject.projectName))
    _caicProjectSettingState.tryEmit(cloudProject.projectId.takeIf { it.isNotBlank() })
  }

  fun updateLastLicenseNotification(time: Instant) {
    aiPluginSettings.lastLicenseNotification = time.epochSeconds
  }

  fun updatePrivacyBannerDismissed(dismissalInfo: PrivacyBannerDismissalInfo) {
    // With no logged-in user the dismissal is not recorded.
    val email = Authenticator.current().loggedInUser?.email ?: return
    aiPluginSettings.privacyBannerDismissedByEmail = aiPluginSettings.privacyBannerDismissedByEmail + mapOf(email to dismissalInfo)
  }

  fun updateLastLoggedInEmail(email: String) {
    aiPluginSettings.lastLoggedInEmail = email
  }

  fun isBlockingCitedContentEnabled(): Boolean = aiPluginSettings.blockingCitedContentEnabled

  fun updateBlockingCitedContentEnabled(value: Boolean) {
    aiPluginSettings.blockingCitedContentEnabled = value
  }

  fun setUseStreamingChat(value: Boolean) {
    aiPluginSettings.useStreamingChat = value
  }

  fun getUseStreamingChat(): Boolean = aiPluginSettings.useStreamingChat

  fun setShouldShowReleaseNotesNotificationMessageInChat(value: Boolean) {
    aiPluginSettings.shouldShowReleaseNotesNotificationMessageInChat = value
  }

  fun getShouldShowReleaseNotesNotificationMessageInChat(): Boolean {
    return aiPluginSettings.shouldShowReleaseNotesNotificationMessageInChat
  }

  /**
   * Returns the current state to be saved to disk.
   */
  override fun getState(): AiPluginSettings {
    // This returns the live object rather than a copy, so every write made through the setters is
    // what gets saved.
    return aiPluginSettings
  }

  /**
   * Loads the persisted state and emits the CAIC project stored for the current user.
   */
  override fun loadState(persistedPluginSettings: AiPluginSettings) {
    // The whole object is replaced, which discards earlier in-memory writes; the project is then
    // re-emitted for whoever is logged in now.
    aiPluginSettings = persistedPluginSettings
    _caicProjectSettingState.tryEmit(getCaicProjectIdStoredInSettings())
  }

  companion object {
    fun getInstance(): AiPluginSettingsProvider {
      return service()
    }
  }
}
