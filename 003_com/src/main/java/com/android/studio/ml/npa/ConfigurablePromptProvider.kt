/*
 * Builds an agent prompt from a fixed system instruction plus optional project context: a
 * directory listing of the project root and context files gathered for the given paths under that
 * root. The prompt method resolves the project root, collects both kinds of context, adds a system
 * message and then a context message, and refuses to return a prompt that carries files unless
 * context sharing is enabled.
 */
package com.android.studio.ml.npa

import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.prompts.PromptProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.vfs.LocalFileSystem

/**
 * A configurable prompt provider that can include project context information
 * like directory structure and key file contents.
 */
class ConfigurablePromptProvider(
    private val systemPrompt: String,
    private val includeProjectStructure: Boolean = false,
    private val contextFilePaths: List<String> = emptyList(),
) : PromptProvider {

    override fun prompt(context: InvocationContext): Prompt {
        val localContext = ToolContext(project = context.project, invocationContext = context)
        // If basePath is null or not found on the local file system, projectRoot is null and both
        // kinds of context are skipped, so the prompt holds only the system message.
        val projectRoot = context.project.basePath
            ?.let { LocalFileSystem.getInstance().findFileByPath(it) }

        // Directory structure, only when requested
        val dirStructure = projectRoot?.let {
            if (includeProjectStructure) getProjectDirectoryStructure(localContext, it) else null
        }

        // Additional context files collected from the provided paths
        val additionalFiles: List<Prompt.ContextFile> = projectRoot?.let { root ->
            getAdditionalContextFiles(localContext, contextFilePaths, root)
        } ?: emptyList()

        val builder = PromptBuilderImpl(context.project)
        builder.systemMessage {
            text(systemPrompt, emptyList())
        }

        // The context message is added only when it has content, and an empty structure string
        // counts as absent.
        if (!dirStructure.isNullOrEmpty() || additionalFiles.isNotEmpty()) {
            builder.context {
                if (!dirStructure.isNullOrEmpty()) {
                    text("**Initial project structure and key file contents**\n\n", emptyList())
                    text("```text\n$dirStructure\n```\n", emptyList())
                }
                if (additionalFiles.isNotEmpty()) files(additionalFiles)
            }
        }

        val prompt = builder.build()
        // Files count as used if any chunk lists used files or any context message has a file the
        // user attached.
        val filesAreUsed = prompt.messages.any { msg ->
            msg.chunks.any { it.filesUsed.isNotEmpty() } ||
                (msg is Prompt.ContextMessage && msg.files.any { it.attachedByUser })
        }
        // check throws IllegalStateException when files are used while sharing is off, so callers
        // must verify the setting first.
        check(
            !filesAreUsed || ContextSharingSettingsProvider.isContextSharingAllowed(context.project)
        ) {
            "User has not enabled context sharing. This setting must be checked before " +
                "building a prompt that used any files as context."
        }
        return prompt
    }
}
