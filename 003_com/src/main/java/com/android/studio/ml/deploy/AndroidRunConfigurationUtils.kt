/*
 * Matches requested deploy arguments against existing Android run configurations and creates a new
 * configuration when needed. A configuration matches when any of its modules fuzzy-matches the
 * requested module name and its MODE string fits the requested Launch type. Activity checks
 * compare launchParam with a name from getTargetActivityLaunchName. createAndroidRunConfig writes
 * the same MODE strings that launchMatch reads.
 */
package com.android.studio.ml.deploy

import com.android.tools.idea.run.AndroidRunConfiguration
import com.android.tools.idea.run.AndroidRunConfigurationType
import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.module.Module
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.search.ProjectScope

/**
 * Best matches the user requested app configuration with available run configurations.
 */
fun androidRunConfigBestMatch(
  configs: List<AndroidRunConfiguration>,
  args: DeployToolArgs,
): AndroidRunConfiguration? {
  // Returns the first matching configuration in list order, or null when the list is empty or
  // nothing matches.
  return configs.firstOrNull() { rc -> androidRunConfigMatches(rc, args) }
}

/**
 * Checks whether the run configuration matches the user requested app configuration.
 */
fun androidRunConfigMatches(
  runConfig: AndroidRunConfiguration,
  args: DeployToolArgs
): Boolean {
  // Both tests must pass, and a configuration with no modules can never match because any on an
  // empty list is false.
  return runConfig.modules.any { fuzzyMatchName(it, args.module) } &&
    launchMatch(runConfig, args.launchType, args.launchParam)
}

/**
 * Creates a new Android run configuration.
 */
fun RunManager.createAndroidRunConfig(
  args: DeployToolArgs,
  module: Module,
): RunnerAndConfigurationSettings {
  val factory = AndroidRunConfigurationType.getInstance().factory
  // The display name is fixed, so repeated calls add several configurations with the same name.
  val settings = createConfiguration("New Run Config", factory)
  val runConfig = settings.configuration as AndroidRunConfiguration
  // The when covers every Launch value, so each launch type sets exactly one MODE; only
  // SPECIFIED_ACTIVITY and URL copy launchParam into the configuration.
  when (args.launchType) {
    Launch.NO_ACTIVITY -> {
      runConfig.MODE = "do_nothing"
    }
    Launch.DEFAULT_ACTIVITY -> {
      runConfig.MODE = "default_activity"
    }
    Launch.SPECIFIED_ACTIVITY -> {
      runConfig.MODE = "specific_activity"
      runConfig.setLaunchActivity(args.launchParam)
    }
    Launch.URL -> {
      runConfig.MODE = "launch_deep_link"
      runConfig.setLaunchUrl(args.launchParam)
    }
  }
  runConfig.module = module
  // The settings are marked as workspace-local before being registered with this RunManager.
  settings.storeInLocalWorkspace()
  addConfiguration(settings)
  return settings
}

/** Helper method to resolve match of Android run configuration and user supplied arguments. */
private fun launchMatch(
  runConfig: AndroidRunConfiguration,
  launchType: Launch,
  launchParam: String?
): Boolean {
  return when(launchType) {
    Launch.NO_ACTIVITY -> {
      // launchParam is ignored here; only the mode has to agree.
      runConfig.MODE == "do_nothing"
    }
    Launch.DEFAULT_ACTIVITY -> {
      // A default-activity configuration matches whatever launchParam is, while a
      // specific-activity one matches only when its activity name equals launchParam.
      runConfig.MODE == "default_activity" ||
        (runConfig.MODE == "specific_activity" &&
         getTargetActivityLaunchName(runConfig) == launchParam)
    }
    Launch.SPECIFIED_ACTIVITY -> {
      (runConfig.MODE == "specific_activity" &&
       getTargetActivityLaunchName(runConfig) == launchParam) ||
      (runConfig.MODE == "default_activity" &&
       getTargetActivityLaunchName(runConfig) == launchParam)
    }
    Launch.URL -> {
      // The URL comparison itself is left to isLaunchUrl.
      runConfig.MODE == "launch_deep_link" && runConfig.isLaunchUrl(launchParam)
    }
  }
}

private fun getTargetActivityLaunchName(runConfig: AndroidRunConfiguration): String? {
  if (runConfig.MODE == "specific_activity") {
    return runConfig.launchActivityName
  } else if (runConfig.MODE == "default_activity") {
    return getDefaultActivityLaunchName(runConfig)
  } else {
    // Any other mode yields null.
    return null
  }
}

private fun getDefaultActivityLaunchName(runConfig: AndroidRunConfiguration): String? {
  // Modules are checked in order and the first non-null name wins, so null is returned only when
  // no module yields a name.
  for (module in runConfig.modules) {
    val activityFullName = getDefaultActivityName(module)
    if (activityFullName != null) {
      return activityFullName
    }
  }
  return null
}

private fun getDefaultActivityName(module: Module): String? {
  // PSI lookups need read access, so the class search runs inside a read action that may throw
  // only unchecked exceptions.
  return ReadAction.compute<String?, RuntimeException> {
    val activityClass = JavaPsiFacade.getInstance(module.project).findClass(
      "android.app.Activity",
      ProjectScope.getAllScope(module.project)
    )

    return@compute activityClass?.qualifiedName
  }
}
