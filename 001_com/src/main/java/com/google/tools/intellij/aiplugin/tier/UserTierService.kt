package com.google.tools.intellij.aiplugin.tier

import com.android.studio.ml.Authenticator
import com.android.studio.ml.ErrorHandler
import com.android.studio.ml.ModelError
import com.android.studio.ml.ModelProvider
import com.google.api.services.cloudcode_pa.v1internal.model.GeminiUserTier
import com.google.api.services.cloudcode_pa.v1internal.model.LoadCodeAssistRequest
import com.google.api.services.cloudcode_pa.v1internal.model.OnboardUserRequest
import com.google.tools.intellij.aiplugin.AiPluginApi
import com.google.tools.intellij.aiplugin.CaicProjectService
import com.google.tools.intellij.aiplugin.util.PluginInfoUtil
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * The signed-in user's tier of the code-assist API and its onboarding: once the user is authorized it loads the
 * tier; a user without a Cloud project gives their input (a project); a user who has one but not yet the tier is
 * onboarded to it; then the tier is ready. It loads again when the user or the project changes.
 */
@Service
class UserTierService(private val scope: CoroutineScope) {
  sealed class State {
    object Unknown : State()
    object LoadCodeAssistCall : State()
    data class UserInput(val currentUserTier: GeminiUserTier?) : State()
    object OnboardingCall : State()
    object Ready : State()
    data class Error(val error: Exception, val modelError: ModelError?) : State()
  }

  private val _currentState = MutableStateFlow<State>(State.Unknown)
  val currentState: StateFlow<State> = _currentState.asStateFlow()

  /** The id of the user's tier, or of the tier offered to them; null before it is loaded. */
  @Volatile var currentUserTierId: String? = null
    private set

  @Volatile private var refreshing: Job? = null

  init {
    combine(Authenticator.current().authenticationState, service<CaicProjectService>().caicProjectId) { auth, _ -> auth }
      .onEach {
        if (it.hasAuthorized) refresh()
        else {
          refreshing?.cancel()
          currentUserTierId = null
          _currentState.value = State.Unknown
        }
      }
      .launchIn(scope)
  }

  /** Loads the user's tier again (and onboards the user to it where a project is chosen); a newer load replaces one under way. */
  fun refresh() {
    refreshing?.cancel()
    refreshing = scope.launch(Dispatchers.IO) {
      val project = service<CaicProjectService>().caicProjectId.value
      _currentState.value = State.LoadCodeAssistCall
      val state = try {
        val api = AiPluginApi.getInstance()
        val response = api.loadCodeAssist(LoadCodeAssistRequest().setMetadata(PluginInfoUtil.buildClientMetadata()).apply { cloudaicompanionProject = project })
        val tier = response.currentTier ?: response.allowedTiers?.firstOrNull()
        currentUserTierId = tier?.id
        when {
          project.isNullOrBlank() -> State.UserInput(tier)
          response.currentTier == null -> {
            _currentState.value = State.OnboardingCall
            api.onboardUser(OnboardUserRequest().apply {
              tierId = tier?.id
              cloudaicompanionProject = project
              metadata = PluginInfoUtil.buildClientMetadata()
            })
            State.Ready
          }
          else -> State.Ready
        }
      } catch (e: Exception) {
        thisLogger().warn("Loading the user's tier failed", e)
        State.Error(e, ModelProvider.activeModelProvider().errorHandler.convertExceptionToModelError(e, ErrorHandler.ErrorSource.Onboarding))
      }
      ensureActive()
      _currentState.value = state
    }
  }

  companion object {
    fun getInstance(): UserTierService = service()
  }
}
