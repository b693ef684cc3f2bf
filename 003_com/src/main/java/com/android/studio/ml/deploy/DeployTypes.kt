package com.android.studio.ml.deploy

/** The kind of application to deploy. */
enum class Type { ANDROID_APP }

/** What to launch once the app is installed. */
enum class Launch { NO_ACTIVITY, DEFAULT_ACTIVITY, SPECIFIED_ACTIVITY, URL }

enum class DeployMode { RUN, DEBUG }
