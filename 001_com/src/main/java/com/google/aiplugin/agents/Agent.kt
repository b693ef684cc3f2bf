package com.google.aiplugin.agents

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.extensions.ExtensionPointName

import kotlinx.coroutines.flow.Flow

import org.jetbrains.annotations.ApiStatus

/**
 * An Agent that can be invoked by a plugin.
 */
@ApiStatus.Experimental
public interface Agent {
  public companion object {
    /**
     * Agents register under this ID. When several are enabled, the order of extensionList decides
     * which one getInstance returns, and a disabled agent is skipped rather than returned.
     */
    public val EP_NAME: ExtensionPointName<Agent> =
      ExtensionPointName.create("com.android.sml.experimental.agent")

    /**
     * Returns the first registered agent that is enabled, or null if there is none.
     */
    public fun getInstance(): Agent? = EP_NAME.extensionList.find { it.isEnabled }
  }
  /**
   * If this is available, the user will be able to invoke this in the context of a project.
   *
   * This can then return false if the project is not in an appropriate state (for example, not
   * being open)
   */
  public val isEnabled: Boolean

  /**
   * Runs the agent for [context] with a given model and prompt, within the limits of [runConfig].
   *
   * The returned Flow receives a new value when the agent produces a new message.
   */
  public suspend fun run(context: InvocationContext,
                         model: Model,
                         prompt: Prompt,
                         runConfig: RunConfig): Flow<Content>
}
