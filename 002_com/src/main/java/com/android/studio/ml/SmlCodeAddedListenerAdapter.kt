package com.android.studio.ml

import com.android.studio.ml.SmlCodeReportEvent.CodeAdded

/**
 * This adapter will call onCodeAdded for CodeAdded events when isEnabled returns true.
 */
interface SmlCodeAddedListenerAdapter : SmlCodeAddedListener {
    override fun handleEvent(event: SmlCodeReportEvent) {
        // Checked on each event, so a change applies at once. Non-CodeAdded events are dropped.
        if (!isEnabled()) return
        if (event is CodeAdded) {
            onCodeAdded(event)
        }
    }

    fun onCodeAdded(event: CodeAdded) = Unit

    fun isEnabled() = true
}
