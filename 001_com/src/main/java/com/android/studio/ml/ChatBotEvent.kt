package com.android.studio.ml

import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.MessageFeedbackModel
import com.android.studio.ml.bot.commands.Command
import com.android.tools.idea.studiobot.MimeType
import kotlin.time.Duration

/**
 * Sealed class representing all possible UI events within the ML module.
 */
sealed class ChatBotEvent {

    /**
     * Entry points for triggering the Assisbot.
     */
    enum class EntryPoint {
        DOCUMENT,

        /** The bot was triggered to add code comments to a document. */
        COMMENT,

        /** The bot was triggered to simplify a selected piece of code. */
        SIMPLIFY,

        /** The bot was triggered to explain a selected piece of code. */
        EXPLAIN,

        /** The bot was triggered from an IDE error (e.g. error highlighting, build error). */
        IDE_ERROR,

        /** The bot was triggered from an Android Sync error. */
        SYNC,

        /** The bot was triggered from a Build error. */
        BUILD,

        /** The bot was triggered from a Crashlytics crash. */
        CRASHLYTICS,

        /** The bot was triggered from Play Vitals. */
        PLAY_VITALS,

        /** The bot was triggered from a different editor type. */
        OTHER_EDITOR,

        /** The bot was triggered from Logcat. */
        LOGCAT,

        /** The bot was triggered from a different entry point. */
        OTHER,
    }

    /**
     * Event emitted when the invoked UI is shown.
     */
    data class BotInvoked(val entryPoint: EntryPoint) : ChatBotEvent()

    /**
     * Event emitted when a response chunk is received from the bot.
     */
    data class BotResponseChunk(
        val chunk: SmlConversation.ResponseChunk,
        val isFirstChunk: Boolean,
        /** SmlMetadata associated with the response chunk requestId */
        val metadata: SmlMetadata,
        /** Latency of emitting this chunk from the time of submitting the prompt */
        val latency: Duration,
    ) : ChatBotEvent()

    /**
     * Event emitted when a complete response is received from the bot.
     */
    data class BotResponse(
        /** SmlMetadata associated with the response requestId */
        val metadata: SmlMetadata,
        /** Total latency from the time of submitting the prompt */
        val latency: Duration,
        /** Latency from the time of submitting the prompt to the first chunk of the response */
        val timeToFirstToken: Duration,
    ) : ChatBotEvent()

    /**
     * Event emitted when an error occurs during a response.
     */
    data class BotResponseError(
        val metadata: SmlMetadata,
        val throwable: Throwable,
    ) : ChatBotEvent()

    /**
     * Event emitted after parsing the response of AssisBot.
     */
    data class ParseResult(
        val metadata: SmlMetadata,
        /** Programming language associated with the parsed content */
        val language: MimeType?,
        /** Indicates whether the parsing was successful. */
        val success: Boolean,
        /** Indicates whether there are any errors in the parsed content */
        val hasErrors: Boolean,
        /** Signals whether a timeout occurred */
        val didTimeout: Boolean = false,
    ) : ChatBotEvent()

    /**
     * Possible domains for the source code.
     */
    enum class CodeDomain {
        /**
         * CodeDomain has a single constant, but HallucinationDetectorResult carries a List of
         * them. A result may therefore list no domain at all, and adding a constant here widens
         * what that list can hold.
         */
        COMPOSE,
    }

    /**
     * These types are reported through QueryBoxEvent, whose metadata defaults to null. Any type
     * can therefore be emitted without a QueryBoxEventMetadata. Within one, attachmentType and
     * attachmentCount also default to null, while inputSource defaults to "chat".
     */
    enum class QueryBoxEventType {
        /** Event that signals the opening of the quickpick dropdown menu to suggest completions. */
        COMPLETION_STARTED,

        /**
         * Event that signals that the quickpick dropdown menu for suggesting completions was
         * closed without selecting a completion item from the menu.
         */
        COMPLETION_DISMISSED,

        /**
         * Event that signals the query with its context was submitted to the bot.
         */
        QUERY_WITH_CONTEXT_SUBMITTED,

        /**
         * Event that signals a reference was added, either through a completion from the quickpick dropdown menu
         * or through chat commands.
         */
        REFERENCE_ADDED,

        /**
         * Event that signals a reference was deleted.
         */
        REFERENCE_DELETED,

        /**
         * Event that signals an image attachment was clicked.
         */
        IMAGE_ATTACHMENT_CLICKED,
    }

    /** The possible sources for user inputted references */
    enum class ReferenceInputSource {
        /**
         * QueryBoxEventMetadata stores this source as a plain String, not as the enum. Any String
         * can reach inputSource, and the enum only supplies the usual values through toString.
         */
        QUICKPICK,
        /**
         * The semicolon is required because the enum body declares a member after its constants.
         * Without it, the override below does not compile.
         */
        CHAT;

        /**
         * The lowercase form is the value stored in QueryBoxEventMetadata.inputSource, not the
         * constant name. For example, QUICKPICK becomes "quickpick" and CHAT becomes "chat".
         * Changing this override changes every recorded inputSource string, including the default
         * one.
         */
        override fun toString(): String {
            // The result is derived from name, so renaming a constant also renames the emitted
            // string. This can silently split any data grouped by the old value.
            return name.lowercase()
        }
    }

    /** Metadata associated with the reference adding or deletion event */
    data class QueryBoxEventMetadata(
        val attachmentType: String? = null,
        val inputSource: String? = ReferenceInputSource.CHAT.toString(),
        val attachmentCount: Int? = null,
    )

    /**
     * Event emitted when a query box event occurs.
     */
    data class QueryBoxEvent(
        val eventType: QueryBoxEventType,
        val metadata: QueryBoxEventMetadata? = null,
    ) : ChatBotEvent()

    /**
     * Possible types of events that can occur in the Context Drawer.
     */
    enum class ContextDrawerEventType {
        /** The context drawer has been opened. */
        CONTEXT_DRAWER_OPENED,

        /** An item has been removed from the context drawer. */
        CONTEXT_DRAWER_ITEM_REMOVED,
    }

    /**
     * Event emitted when an action occurs in the Context Drawer.
     */
    data class ContextDrawerEvent(val eventType: ContextDrawerEventType) : ChatBotEvent()

    /**
     * Possible hallucinations that could be detected by the system
     */
    enum class HallucinationType {
        /**
         * HallucinationDetectorResult carries a List of these types alongside a separate
         * hasHallucination flag. A single detection can report several types at once. The list and
         * the flag are separate fields, and this class does not enforce that they agree.
         */
        BAD_API,
        COMPOSE_SEMANTICS,
    }

    /**
     * Event emitted when a hallucination detection process is completed. Contains information about
     * whether a hallucination was detected, the language and code domain of the source response,
     * the types of hallucinations detected, and if the detection timed out.
     */
    data class HallucinationDetectorResult(
        val metadata: SmlMetadata,
        val hasHallucination: Boolean,
        /** Programming language associated with the parsed content */
        val language: MimeType,
        /** Possible domains for the source code. */
        val codeDomains: List<CodeDomain>,
        val hallucinationTypes: List<HallucinationType>,
        /** Indicates whether a timeout occurred. */
        val didTimeout: Boolean,
    ) : ChatBotEvent()

    /**
     * The list of available actions after each AssisBot response
     */
    enum class FollowUpAction {
        /** Adds a dependency */
        ADD_DEPENDENCY,

        /** Applies a list of new changes */
        APPLY_CHANGES,

        /** Accepts a list of new changes */
        ACCEPT_CHANGES,

        /** View the given topic in the browser */
        BROWSE_TOPIC,

        /** Inserts the text to the current cursor position in Android Studio's editor */
        MOVE_TO_CARET,

        /** Inserts the text to a new created file in Android Studio's editor */
        MOVE_TO_NEW_FILE,

        /** Merges the suggested manifest into the existing manifest file */
        MERGE_MANIFEST,

        /** Inserts the code snippet to a scratch file in Android Studio's editor */
        EXPLORE_IN_PLAYGROUND,

        /** Merges the content from chat to an opened file in Android Studio's editor */
        MERGE_SUGGESTION,

        /** Inserts resources to the current file */
        INSERT_RESOURCES,

        /** Inserts name suggestions to the current file */
        INSERT_NAME_SUGGESTIONS,

        /** Copy response content to clipboard via copy button */
        COPY_BUTTON,

        /** Manually copy response content to clipboard */
        COPY_MANUAL;

        /**
         * The when expression has no else branch, so it must cover every ChunkAction subtype.
         * Adding a new subtype breaks compilation here until it is mapped. COPY_BUTTON and
         * COPY_MANUAL have no ChunkAction counterpart, so this function never returns them. Copy
         * events have to build ActionInvoked or ActionResult with those constants directly.
         */
        companion object {
            /**
             * Convert the chunkAction to its corresponding FollowUpAction
             */
            fun fromChunkAction(chunkAction: ChunkAction): FollowUpAction =
                when (chunkAction) {
                    is ChunkAction.ApplyChanges -> APPLY_CHANGES
                    is ChunkAction.AcceptChanges -> ACCEPT_CHANGES
                    is ChunkAction.BrowseTopicAction -> BROWSE_TOPIC
                    is ChunkAction.InsertAtCursor -> MOVE_TO_CARET
                    is ChunkAction.InsertDependencies -> ADD_DEPENDENCY
                    is ChunkAction.InsertIntoNewFile -> MOVE_TO_NEW_FILE
                    is ChunkAction.InsertManifest -> MERGE_MANIFEST
                    is ChunkAction.InsertNameSuggestions -> INSERT_NAME_SUGGESTIONS
                    is ChunkAction.InsertResources -> INSERT_RESOURCES
                    is ChunkAction.MergeSuggestion -> MERGE_SUGGESTION
                    is ChunkAction.ScratchFile -> EXPLORE_IN_PLAYGROUND
                }
        }
    }

    /**
     * Event emitted when an action is invoked in the bot.
     */
    data class ActionInvoked(
        val metadata: SmlMetadata,
        val action: FollowUpAction,
        /** Programming language associated with the parsed content */
        val language: MimeType?,
    ) : ChatBotEvent()

    /**
     * Event emitted when a slash command is invoked by the user.
     */
    data class SlashAction(
        val command: Command
    ) : ChatBotEvent()
    /**
     * Event emitted when a follow-up action is completed with a result of success or failure.
     */
    data class ActionResult(
        val metadata: SmlMetadata,
        val action: FollowUpAction,
        /** Programming language associated with the parsed content */
        val language: MimeType?,
        val success: Boolean,
    ) : ChatBotEvent()

    /**
     * Event emitted when a dependency is suggested to the user.
     */
    data class DependencySuggestion(
        val metadata: SmlMetadata,
        val accepted: Boolean,
    ) : ChatBotEvent()

    /**
     * Possible issue types that the user can describe when providing feedback
     */
    enum class IssueType {
        /** Rude or inappropriate language */
        TOXIC,

        /** Response did not address the user's query */
        IRRELEVANT,

        /** Response included too much extraneous content for the context */
        TOO_VERBOSE,

        /** Response was factually incorrect */
        WRONG_ANSWER,
    }

    /**
     * Event emitted when user feedback is provided.
     */
    data class UserFeedback(
        val metadata: SmlMetadata,
        val feedbackState: MessageFeedbackModel.Rating,
        val issueType: IssueType? = null,
        val comment: String? = null,
    ) : ChatBotEvent()
}
