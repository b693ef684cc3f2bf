/*
 * Decides whether the agent may run an executable, using a saved list of allowed command paths
 * (each with required arguments) and a list of disallowed paths. match reads that state and
 * returns null when neither list applies, which leaves the choice to the user.
 * ExecutePermissionRequest then offers one-time or lasting choices. The lasting choices rewrite
 * the state of SharedPermissions.EXECUTE_PERMISSION, so later match calls see them.
 */
package com.google.aiplugin.agents.permissions

import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.ToolIcon
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.util.io.FileUtil
import java.io.File

open class ExecutePermission(id: String, displayName: String, hint: String = "", icon: ToolIcon = BasicToolIcon.EXECUTE)
    : Permission(id, displayName, hint, icon) {

  override val defaultState: ExecutePermissionState = ExecutePermissionState()

  /**
   * Allowed entries are checked before disallowed paths, so a path on both lists is approved. An
   * entry matches when FileUtil.filesEqual finds the paths equal and the request's arguments
   * include every required argument, in any order. So (git, [status]) approves git with [status,
   * -s] but not git with [log], and an entry with no required arguments approves any arguments.
   */
  override fun match(context: ToolContext, request: PermissionRequest, state: PermissionState): PermissionDecision? {
    if (request is ExecutePermissionRequest && state is ExecutePermissionState) {
      for ((command, requiredArgs) in state.allowedPathsAndArgs) {
        if (!FileUtil.filesEqual(command, request.commandPath) ||
            !request.commandArgs.toSet().containsAll(requiredArgs)) continue
        return PermissionDecision.APPROVED
      }
      if (request.commandPath in state.disallowedPaths) return PermissionDecision.DENIED
      // Prompt for execute permission
      return null
    }
    // Requests or states of other kinds are left undecided here.
    return null
  }

  fun request(command: File): ExecutePermissionRequest {
    return request(command, emptyList())
  }

  fun request(command: File, commandArgs: List<String>): ExecutePermissionRequest {
    return ExecutePermissionRequest(command, commandArgs)
  }

  class ExecutePermissionRequest(
    val commandPath: File,
    val commandArgs: List<String>
  ): PermissionRequest() {
    override fun displayName(): String {
      return if (commandArgs.isEmpty())
        "Permission to execute $commandPath"
      else
        "Permission to execute $commandPath with arguments ${commandArgs.joinToString(" ")}"
    }

    override fun associatedPermissions(context: ToolContext): List<Permission> {
      return listOf(SharedPermissions.EXECUTE_PERMISSION)
    }

    override fun getApprovalOptions(context: ToolContext): ApprovalOptions =
      ApprovalOptions(
        title = displayName(),
        prompt = "Allow running ${FilePermissionRequest.getDisplayPath(context, commandPath)}?",
        rationale = createRequestRationale(context),
        options = listOfNotNull(
          "Allow this time" to {
            PermissionDecision.APPROVED
          },
          "Reject" to {
            PermissionDecision.DENIED
          },
          "Always allow" to {
            // Records the path with no required arguments, so later runs with any arguments are
            // approved, and drops the path from the disallowed list. A state of another type is
            // replaced outright.
            context.permissions.updateState(SharedPermissions.EXECUTE_PERMISSION) { state ->
              if (state !is ExecutePermissionState)
                ExecutePermissionState(listOf(commandPath to emptyList()), emptyList())
              else state.copy(
                allowedPathsAndArgs = state.allowedPathsAndArgs + (commandPath to emptyList()),
                disallowedPaths = state.disallowedPaths.filter { f -> !FileUtil.filesEqual(f, commandPath) }
              )
            }
            PermissionDecision.APPROVED
          },
          "Never allow" to {
            // Adds the path to the disallowed list and also removes every allowed entry for it,
            // whatever its arguments, because match checks allowed entries first and would
            // otherwise still approve it.
            context.permissions.updateState(SharedPermissions.EXECUTE_PERMISSION) { state ->
              if (state !is ExecutePermissionState)
                ExecutePermissionState(emptyList(), listOf(commandPath))
              else state.copy(
                allowedPathsAndArgs = state.allowedPathsAndArgs.filter { (f, _) -> !FileUtil.filesEqual(f, commandPath) },
                disallowedPaths = state.disallowedPaths + commandPath
              )
            }
            PermissionDecision.DENIED
          }
        )
      )
  }
}
