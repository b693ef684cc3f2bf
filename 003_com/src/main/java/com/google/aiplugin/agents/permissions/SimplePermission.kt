/*
 * Models a permission with one stored state that either settles a request directly or leads to an
 * approval prompt. match answers only requests made by request() for an equal permission, and it
 * reads the decision off a SimplePermissionState; anything else yields no decision. The one-off
 * options leave the stored state alone. The persistent options write STATE_APPROVED or
 * STATE_DENIED through context.permissions.updateState before returning the decision.
 */
package com.google.aiplugin.agents.permissions

import com.google.aiplugin.agents.ToolIcon
import com.google.aiplugin.agents.tools.ToolContext

/** The simplest possible permission, with a single state (allow / ask / deny). */
class SimplePermission(
    id: String,
    displayName: String,
    hint: String,
    icon: ToolIcon,
    defaultState: SimplePermissionState = PermissionState.STATE_ASK,
) : Permission(id, displayName, hint, icon) {
  /**
   * Callers can pass any SimplePermissionState, and it defaults to asking the user.
   */
  override val defaultState: PermissionState = defaultState

  override fun match(
      context: ToolContext,
      request: PermissionRequest,
      state: PermissionState,
  ): PermissionDecision? =
      if (request is SimplePermissionRequest &&
          request.permission == this &&
          state is SimplePermissionState) {
        // The stored state carries its own decision, so no per-request logic is needed.
        state.decision
      } else {
        null
      }

  fun request(): PermissionRequest = SimplePermissionRequest(this)

  class SimplePermissionRequest(val permission: SimplePermission) : PermissionRequest() {
    override fun displayName(): String = "Allow ${permission.displayName}"

    override fun associatedPermissions(context: ToolContext): List<Permission> = listOf(permission)

    override fun getApprovalOptions(context: ToolContext): ApprovalOptions {
      return ApprovalOptions(
          title = displayName(),
          prompt = displayName() + "?",
          rationale = createRequestRationale(context),
          options =
              listOf(
                  "Allow this time" to { PermissionDecision.APPROVED },
                  "Reject" to { PermissionDecision.DENIED },
                  "Always allow" to
                      {
                        // The new state is saved first so later requests for this permission match
                        // without a prompt, and then the current request is approved.
                        context.permissions.updateState(permission) {
                          PermissionState.STATE_APPROVED
                        }
                        PermissionDecision.APPROVED
                      },
                  "Never allow" to
                      {
                        context.permissions.updateState(permission) {
                          PermissionState.STATE_DENIED
                        }
                        PermissionDecision.DENIED
                      },
              ),
      )
    }
  }
}
