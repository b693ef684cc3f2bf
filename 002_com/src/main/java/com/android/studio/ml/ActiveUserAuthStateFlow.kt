package com.android.studio.ml

import com.android.studio.ml.Authenticator.AuthState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Determine the proper auth state from an existing active CredentialedUser state flow */
internal class ActiveUserAuthStateFlow(private val upstream: Flow<Any?>) :
  Flow<AuthState> {
  /**
   * Each collector starts its own upstream collection, so every value is mapped anew.
   */
  override suspend fun collect(collector: FlowCollector<AuthState>) {
    upstream.collect(ActiveUserAuthStateCollector(collector))
  }
}
