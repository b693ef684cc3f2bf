package com.google.tools.intellij.aiplugin.experimentation

import com.android.studio.ml.Authenticator
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * The experiment flags of the signed-in user, fetched when the user is authorized and dropped at sign-out. The
 * experiment service is the IDE's settings here: each flag is the system property `aiplugin.flag.<name>`, and the
 * experiments the user is in are the ids in `aiplugin.experimentIds` (comma separated).
 */
@Service
class ExperimentationCacheService(coroutineScope: CoroutineScope) {
  sealed class Flags {
    object Defaults : Flags()
    data class Fetched(val values: Map<String, String>, val experimentIds: List<Int>) : Flags()
  }

  private val _currentFlags = MutableStateFlow<Flags>(Flags.Defaults)
  val currentFlags: StateFlow<Flags> = _currentFlags.asStateFlow()

  init {
    Authenticator.current().authenticationState.onEach {
      _currentFlags.value = if (it.hasAuthorized) fetch() else Flags.Defaults
    }.launchIn(coroutineScope)
  }

  private fun fetch(): Flags {
    val values = System.getProperties().stringPropertyNames().filter { it.startsWith(FLAG_PREFIX) }
      .associate { it.removePrefix(FLAG_PREFIX) to System.getProperty(it) }
    val ids = System.getProperty("aiplugin.experimentIds", "").split(',').mapNotNull { it.trim().toIntOrNull() }
    return Flags.Fetched(values, ids)
  }

  fun getExperimentIds(): List<Int> = (currentFlags.value as? Flags.Fetched)?.experimentIds.orEmpty()

  /** The value of flag [name] fetched for the user, or null (not fetched yet, or not set). */
  fun value(name: String): String? = (currentFlags.value as? Flags.Fetched)?.values?.get(name)

  companion object {
    private const val FLAG_PREFIX = "aiplugin.flag."

    fun getInstance(): ExperimentationCacheService = service()

    /** The fetched flags as `name=value` pairs separated by `;`, in name order. */
    @JvmStatic
    fun getExperimentFlagString(): String =
      (getInstance().currentFlags.value as? Flags.Fetched)?.values?.toSortedMap()?.entries?.joinToString(";") { "${it.key}=${it.value}" }.orEmpty()
  }
}
