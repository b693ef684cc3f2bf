/*
 * Turns a TransformRequest into a Prompt. Initial requests get a system message plus the query and
 * selected code. Refine requests replay the prior prompt and append the new query. Regenerate
 * rebuilds from its original request. Both building paths use check to refuse any prompt that
 * cites a file unless the project allows context sharing.
 */
package com.android.studio.ml.bot.action.transform

import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl

/** Builds prompts for code transformations. */
class CustomTransformPromptBuilder(val req: TransformRequest) {
    private val defaultPrompt = """
            You are an expert Android programmer knowledgeable in Kotlin and Java.
            You follow all the best coding practices.
            """.trimIndent()

    /**
     * When the aida.generate.system.prompt JVM property is set, it replaces defaultPrompt.
     */
    private fun customTransformSystemMessage(): String {
        // System property that overrides the default system prompt
        return System.getProperty("aida.generate.system.prompt") ?: defaultPrompt
    }

    /** Build the prompt. */
    fun build(): Prompt =
        when (req) {
            is TransformRequest.Initial -> newPrompt(req)
            is TransformRequest.Refine -> refinePrompt(req)
            is TransformRequest.Regenerate -> {
                // Regenerate recurses on its original request, so the result is the same as
                // building that request again.
                CustomTransformPromptBuilder(req.original).build()
            }
        }

    private fun newPrompt(req: TransformRequest.Initial): Prompt {
        val project = req.file.project
        val promptBuilder = PromptBuilderImpl(project)

        promptBuilder.systemMessage {
            text(customTransformSystemMessage(), emptyList())
        }
        promptBuilder.userMessage {
            text(req.query, emptyList())
            // Code is attached only when the file has an element. Otherwise the user message holds
            // just the query and cites no file.
            req.file.element?.let {
                code(req.selectedCode, it.language, listOf(it.virtualFile))
            }
        }

        val prompt = promptBuilder.build()

        // A failed check throws IllegalStateException, so context sharing must be confirmed before
        // building when a file is attached.
        val usedAnyFiles = prompt.messages.any { m -> m.chunks.any { it.filesUsed.isNotEmpty() }}
        check(!usedAnyFiles || StudioBot.getInstance().isContextAllowed(project)) {
            "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
        }

        return prompt
    }

    private fun refinePrompt(req: TransformRequest.Refine): Prompt {
        val project = req.file.project
        val priorPrompt = req.priorPrompt

        val promptBuilder = PromptBuilderImpl(project)
        if (priorPrompt != null) {
            // Without a prior prompt, no system message is added here; the query alone is sent.
            promptBuilder.addAll(priorPrompt)
        }
        promptBuilder.userMessage {
            text(req.query, emptyList())
        }

        val prompt = promptBuilder.build()

        val usedAnyFiles = prompt.messages.any { m -> m.chunks.any { it.filesUsed.isNotEmpty() }}
        check(!usedAnyFiles || StudioBot.getInstance().isContextAllowed(project)) {
            "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
        }

        return prompt
    }
}
