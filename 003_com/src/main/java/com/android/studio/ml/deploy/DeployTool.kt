/*
 * Declares the deploy agent tool, which deploys an app to an Android device in Run or Debug mode.
 * The annotation supplies the summary, description and sample calls shown to the agent. The
 * properties give the tool's name, icon and progress texts. The actual work is passed to a
 * DeployToolHandler.
 */
package com.android.studio.ml.deploy

import com.android.studio.ml.icons.AndroidToolIcon
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription

@ToolDescription(
  summary = "Deploys an application to an Android device",
  description = """
      An application can be deployed in Run or Debug modes. Using Debug mode will start a 
      debugger and attach it to the app.
      
      Invoking this tool will also automatically trigger the build system to build the application.
    """,
  examples = [
    """deploy(ANDROID_APP,My_Project.app,DEFAULT_ACTIVITY, RUN)""",
    """deploy(ANDROID_APP,My_Project.app,DEFAULT_ACTIVITY, DEBUG)""",
  ]
)
class DeployTool : Tool<DeployToolArgs> {
  override val name = "deploy"
  override val icon = AndroidToolIcon.DEPLOY
  override fun getRunningDisplayText(args: DeployToolArgs) = "Deploying app"
  override fun getCompletedDisplayText(args: DeployToolArgs) = "Deployed app"

  /**
   * Each invocation gets its own handler built from the given context and arguments.
   */
  override fun createHandler(context: ToolContext, args: DeployToolArgs) =
    DeployToolHandler(context, args)
}
