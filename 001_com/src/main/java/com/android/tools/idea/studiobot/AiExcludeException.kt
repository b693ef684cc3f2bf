package com.android.tools.idea.studiobot

/** A prompt would carry a file that `.aiexclude` keeps away from the AI features. */
class AiExcludeException(message: String) : Exception(message)
