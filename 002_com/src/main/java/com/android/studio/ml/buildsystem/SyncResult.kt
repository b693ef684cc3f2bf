package com.android.studio.ml.buildsystem

/** How a sync the agent requested ended. */
enum class SyncResult { SUCCEEDED, FAILED, UNKNOWN }
