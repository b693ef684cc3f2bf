/*
 * Decides URL access from stored lists of included and excluded URL prefixes, and builds the
 * prompt shown when no stored entry decides. match checks a lone "*" wildcard first, then the
 * excluded prefixes before the included ones, so a deny entry wins over an approve entry for the
 * same URL. Each approval option either answers once or rewrites the READ_URL_PERMISSION state
 * through context.permissions.updateState. The state can gain the URL's scheme and authority,
 * allow everything, or deny everything. urlMatches is the shared prefix test, and it requires the
 * prefix to end at the URL's end or just before '/', '&' or '?'.
 */
package com.google.aiplugin.agents.permissions

import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.ToolIcon
import com.google.aiplugin.agents.permissions.PermissionDecision.APPROVED
import com.google.aiplugin.agents.permissions.PermissionDecision.DENIED
import com.google.aiplugin.agents.tools.ToolContext
import java.net.MalformedURLException
import java.net.URL

/** A permission that applies to a particular URL */
open class UrlPermission(
    id: String,
    displayName: String,
    hint: String = "",
    icon: ToolIcon = BasicToolIcon.WEB,
) : Permission(id, displayName, hint, icon) {
  /**
   * Both lists start empty, so match returns null until an option writes entries.
   */
  override val defaultState = UrlPermissionState()

  override fun match(
      context: ToolContext,
      request: PermissionRequest,
      state: PermissionState,
  ): PermissionDecision? {
    if (request is UrlPermissionRequest && state is UrlPermissionState) {
      // "*" counts as a wildcard only when it is the sole entry in its list; checking the excluded
      // wildcard first makes "Never allow" override every included entry.
      if (state.excluded.size == 1 && state.excluded[0] == "*") {
        return PermissionDecision.DENIED
      }
      if (state.included.size == 1 && state.included[0] == "*") {
        return PermissionDecision.APPROVED
      }
      for (url in state.excluded) {
        if (urlMatches(url, request.url)) {
          return PermissionDecision.DENIED
        }
      }
      for (url in state.included) {
        if (urlMatches(url, request.url)) {
          return PermissionDecision.APPROVED
        }
      }
      return null
    } else {
      return null
    }
  }

  fun request(url: String) = UrlPermissionRequest(url)

  class UrlPermissionRequest(val url: String) : PermissionRequest() {
    override fun displayName() = "Permission to read URL $url"

    // Every URL request points at the shared READ_URL_PERMISSION, whichever UrlPermission instance
    // created it.
    override fun associatedPermissions(context: ToolContext) =
        listOf(SharedPermissions.READ_URL_PERMISSION)

    override fun getApprovalOptions(context: ToolContext): ApprovalOptions {
      val permission = SharedPermissions.READ_URL_PERMISSION
      // An unparseable URL yields no host, which drops the per-domain option from the list below.
      val parsedUrl =
          try {
            URL(url)
          } catch (e: MalformedURLException) {
            null
          }
      val domain = parsedUrl?.host
      return ApprovalOptions(
          title = displayName(),
          prompt = "Allow accessing $url?",
          rationale = createRequestRationale(context),
          options =
              listOfNotNull(
                  "Allow this time" to { APPROVED },
                  "Reject" to { DENIED },
                  if (domain != null && parsedUrl != null) {
                    "Always allow $domain" to
                        {
                          context.permissions.updateState(permission) { state ->
                            // With its port, if any, so URLs on that port match the entry.
                            val domainUrl = parsedUrl.protocol + "://" + parsedUrl.authority

                            if (state is UrlPermissionState) {
                              // Any "*" is dropped because a wildcard works only as the sole entry
                              // and would otherwise stay behind as a literal prefix.
                              val included =
                                  state.included.filter { it != "*" } + domainUrl
                              // match checks excluded entries before included ones, so exclusions
                              // under this domain and an excluded "*" must go or the new approval
                              // would never take effect.
                              val excluded =
                                  state.excluded.filter {
                                    it != "*" && !urlMatches(domainUrl, it)
                                  }
                              state.copy(included = included, excluded = excluded)
                            } else {
                              // A state of another type is replaced by one holding just this
                              // domain.
                              UrlPermissionState(included = listOf(domainUrl))
                            }
                          }
                          APPROVED
                        }
                  } else {
                    null
                  },
                  "Allow all URLs" to
                      {
                        context.permissions.updateState(permission) { state ->
                          if (state is UrlPermissionState) {
                            // Clearing the exclusions leaves a lone included "*", which is the
                            // wildcard case that match approves.
                            state.copy(included = listOf("*"), excluded = emptyList())
                          } else {
                            UrlPermissionState(included = listOf("*"))
                          }
                        }
                        APPROVED
                      },
                  "Never allow accessing URLs" to
                      {
                        context.permissions.updateState(permission) { state ->
                          if (state is UrlPermissionState) {
                            // A lone excluded "*" is the first check in match, so every later URL
                            // request is denied.
                            state.copy(included = emptyList(), excluded = listOf("*"))
                          } else {
                            UrlPermissionState(excluded = listOf("*"))
                          }
                        }
                        DENIED
                      },
              ),
      )
    }

    override fun createRequestRationale(context: ToolContext): String? {
      val state = context.permissions.settings[SharedPermissions.READ_URL_PERMISSION]
      // Without a URL state, no entries exist to explain, so no rationale is given.
      if (state !is UrlPermissionState) {
        return null
      }
      val subUrl = state.included.firstOrNull { urlMatches(url, it) }
      if (subUrl != null) {
        return "You've already approved $subUrl, but this URL is not covered by that approval."
      }
      return null
    }
  }
}

/** Check if the given baseUrl is a prefix of the given URL */
fun urlMatches(baseUrl: String, url: String) =
    url == baseUrl ||
        (url.startsWith(baseUrl) && (url[baseUrl.length] in mutableListOf('/', '&', '?')))
