package com.android.studio.ml.bot.context

import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import org.jetbrains.jewel.ui.icon.IntelliJIconKey

/**
 * A ChatContextProvider allows a plugin to provide attachments that are included in the chat
 * context, described to the user in the context drawer.
 */
interface ChatContextProvider {
  /**
   * Retrieves context attachments for the given project.
   * @param project the project to search for context
   * @param excludeFiles whether files should be omitted from the context
   * @return the context attachments; empty by default
   */
  suspend fun getContext(project: Project, excludeFiles: Boolean = false): Collection<Attachment> =
    emptyList()

  /** Information displayed in the Gemini context panel to describe this context source. */
  val contextDrawerDisplayInfo: Companion.ContextDrawerDisplayInfo?

  companion object {
    // Plugins register implementations under this exact extension point name.
    val EP_NAME: ExtensionPointName<ChatContextProvider> =
      ExtensionPointName.create("com.android.sml.chatContextProvider")

    // Re-reads the extension list on every access, so providers added or removed at runtime are
    // reflected.
    val providers
      get() = EP_NAME.extensionList

    /** Gets available chat context from all providers as a single list */
    suspend fun getContext(project: Project): List<Attachment> {
      // Order is kept: providers returning [a, b] and [c] yield [a, b, c]. An empty provider list
      // yields an empty list.
      return getContextByProvider(project).fold(emptyList<Attachment>()) { acc, (_, context) ->
        acc + context
      }
    }

    /**
     * Gets available chat context from all providers, grouped by provider. Providers are retrieved
     * in the order of the extension list.
     */
    suspend fun getContextByProvider(
      project: Project
    ): List<Pair<ChatContextProvider, Iterable<Attachment>>> {
      // Providers are awaited one after another. An exception from any provider aborts the whole
      // call.
      return providers.map { contextProvider ->
        // pair each provider with its context
        contextProvider to contextProvider.getContext(project, excludeFiles = false)
      }
    }

    /**
     * Display information for the context drawer, describing this context source to the user.
     *
     * @param name Name of your context source.
     * @param icon Icon to represent the context.
     * @param enabledByDefault If true, includes your context by default
     */
    data class ContextDrawerDisplayInfo(
      val name: String,
      val icon: IntelliJIconKey,
      val enabledByDefault: Boolean,
    )
  }
}
