/*
 * Represents a read_url call rebuilt from a saved Response, keeping only its arguments and whether
 * it was approved; handle throws instead of fetching.
 */
package com.google.aiplugin.agents.tools.read

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.tools.SettableApprovalProvider

class RestoredReadUrlHandler(
    override val args: ReadUrlArgs,
    override val approvalProvider: SettableApprovalProvider? = null,
    val wasApproved: Boolean
) : ReadUrlHandler {
    override suspend fun handle(): Response {
        error("RestoredWriteFileHandler should not be invoked")
    }
}
