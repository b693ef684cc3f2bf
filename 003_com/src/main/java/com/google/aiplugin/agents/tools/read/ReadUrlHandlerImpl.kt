/*
 * Fetches a web page for the read_url tool. It settles approval first, then parses the URL, sends
 * one GET, and returns the body, or an error, as the Response status. Failures before the send use
 * text starting with "Error: ", which ReadUrlTool.restoreHandler reads as not approved. Non-200
 * replies and exceptions thrown while sending use other wording.
 */
package com.google.aiplugin.agents.tools.read

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.getPermissionApproval
import com.google.aiplugin.agents.permissions.SharedPermissions
import com.google.aiplugin.agents.tools.SettableApprovalProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.UserApprovalProvider
import java.net.URI
import java.net.URISyntaxException
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

class ReadUrlHandlerImpl(override val context: ToolContext, override val args: ReadUrlArgs) :
    ReadUrlHandler {
    /**
     * Null when the context has no provider or its provider is not settable.
     */
    override val approvalProvider: SettableApprovalProvider? =
        context.userApprovalProvider as? SettableApprovalProvider

    companion object {
        /**
         * Upper limit on the number of body characters returned to the model.
         */
        const val MAX_CHARACTERS = 30_000
    }

    override val permissionRequest = SharedPermissions.READ_URL_PERMISSION.request(args.url)

    override suspend fun handle(): Response {
        // A decision already made stands; else the URL permissions decide, else the user is asked.
        // When there is no provider, the read counts as auto-approved. Only a rejection stops it.
        val approval =
            context.userApprovalProvider?.approvalStatus as? UserApprovalProvider.ApprovalStatus.Decision
                ?: getPermissionApproval(context, permissionRequest) as? UserApprovalProvider.ApprovalStatus.Decision
                ?: context.userApprovalProvider?.waitForApprovalDecision()
                ?: UserApprovalProvider.ApprovalStatus.AutoApproved
        if (approval == UserApprovalProvider.ApprovalStatus.Rejected) {
            return Response(status = "Error: User did not approve reading that URL.")
        }
        val uri =
            try {
                URI(args.url)
            } catch (e: URISyntaxException) {
                // The suffix is removed from the exception message only when it is present; other
                // messages pass through unchanged.
                return Response(
                    status = "Error: Not a valid URL: ${e.message?.removeSuffix(": Not a valid URL")}"
                )
            }

        val client = HttpClient.newHttpClient()
        val request =
            try {
                // A URI with no http or https scheme, such as example.com, parses above but makes
                // the builder throw, so it ends up here.
                HttpRequest.newBuilder().uri(uri).GET().build()
            } catch (e: Exception) {
                return Response(status = "Error: Invalid request: ${e.message}")
            }
        return try {
            val response = client.send(request, HttpResponse.BodyHandlers.ofString())
            // A client from newHttpClient does not follow redirects, so a 301 or 302 is reported
            // as an error with that status code.
            if (response.statusCode() == 200) {
                var responseString = response.body()
                // For a 45,000-character body, the first 30,000 characters are kept and a newline
                // plus " <truncated>" is appended.
                if (responseString.length > MAX_CHARACTERS) {
                    responseString = responseString.take(MAX_CHARACTERS)
                    responseString += "\n <truncated>"
                }
                Response(status = responseString)
            } else {
                Response(
                    status =
                        "The URL request resulted in an error with status code ${response.statusCode()}"
                )
            }
        } catch (e: Exception) {
            // Send failures, such as an unreachable host, are caught here and returned as status
            // text instead of being thrown.
            Response(status = "The URL request resulted in an error: ${e.message}")
        }
    }
}
