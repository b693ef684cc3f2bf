package com.google.tools.intellij.aiplugin.experimentation

import com.google.tools.intellij.aiplugin.experimentation.ExperimentationCacheService.Flags
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** Tells of each change of the user's experiment flags: [FlagsState.Defaults] until they are fetched. */
@Service
class ExperimentationFlagsService {
  sealed class FlagsState {
    object Defaults : FlagsState()
    data class Updated(val flags: Flags.Fetched) : FlagsState()
  }

  val flagsUpdates: Flow<FlagsState> = service<ExperimentationCacheService>().currentFlags.map {
    if (it is Flags.Fetched) FlagsState.Updated(it) else FlagsState.Defaults
  }
}

/** The value of flag [flag] (null while unset), each time it changes. */
fun ExperimentationFlagsService.valueUpdates(flag: String): Flow<String?> =
  flagsUpdates.map { (it as? ExperimentationFlagsService.FlagsState.Updated)?.flags?.values?.get(flag) }.distinctUntilChanged()
