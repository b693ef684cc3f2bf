package com.android.studio.ml

/** The user opened the release notes. */
class ReleaseNotesUrlClickedEvent
