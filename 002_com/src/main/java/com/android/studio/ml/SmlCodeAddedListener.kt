/*
 * Declares a listener interface that receives SmlCodeReportEvent notifications.
 */
package com.android.studio.ml

import java.util.EventListener

interface SmlCodeAddedListener : EventListener {
    fun handleEvent(event: SmlCodeReportEvent)
}
