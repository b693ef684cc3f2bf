package com.google.aiplugin.agents.permissions

private fun constructDisplayName(
  operations: FilePermission.FileOperations,
  fileTypes: FilePermission.FileTypes,
  inProject: Boolean,
) =
  buildString {
    append(operations.capitalizedVerb())
    append(" ")
    append(fileTypes.displayName())
    // Sensitive-only permissions never apply inside the project, so no location suffix is added.
    if (fileTypes == FilePermission.FileTypes.SENSITIVE_ONLY) {
      assert(!inProject)
    } else if (inProject) {
      append(" in the project")
    } else {
      append(" outside the project")
    }
  }

private fun constructHint(
  operations: FilePermission.FileOperations,
  fileTypes: FilePermission.FileTypes,
  inProject: Boolean,
) =
  buildString {
    append("Allows the agent to ")
    // In-project hints use the short wording. Outside ones use the explanatory variants and name
    // the location.
    if (inProject) {
      append(operations.verb())
      append(" ${fileTypes.displayName()}")
    } else {
      append(operations.verbWithExplanation())
      append(" ${fileTypes.displayNameWithExplanation()}")
      append(" outside the project directory")
    }
  }
