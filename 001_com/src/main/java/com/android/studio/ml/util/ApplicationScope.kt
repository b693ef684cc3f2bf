package com.android.studio.ml.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Coroutines that live as long as the application; a failing one doesn't cancel the others. */
val applicationScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
