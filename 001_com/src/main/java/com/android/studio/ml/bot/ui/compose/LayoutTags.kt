package com.android.studio.ml.bot.ui.compose

/**
 * Identifiers (tags) for different components.
 *
 *
 * The goal is to have a 1-1 correspondence between the different components in the layout and
 * their IDs.
 */
object LayoutTags {
    /**
     * This is the root prefix of every tag in this file. Changing it renames them all.
     */
    private const val base = "chat"

    /**
     * The ID used by the root for the onboarding.
     */
    const val onboardingRoot = "$base.onboarding"

    /**
     * The ID used by the root for the timeline.
     */
    const val timelineRoot = "$base.timeline"

    /**
     * Resolves to "chat.loading". This is a different tag from Onboarding.loading
     * ("chat.onboarding.loading") and from Timeline.loadingRoot ("chat.timeline.loading").
     */
    const val loadingRoot = "$base.loading"

    /**
     * Resolves to "chat.login". The tags in Login below start with this same prefix.
     */
    const val loginRoot = "$base.login"

    /**
     * Resolves to "chat.unsupported". Unsupported.banner does not start with this prefix.
     */
    const val unsupportedRoot = "$base.unsupported"

    /**
     * IDs for various components of the login screen.
     */
    object Login {
        /**
         * Login declares no base of its own, so "$base" here is the top-level "chat", and "login"
         * is written out by hand. This gives "chat.login.loginPage".
         */
        const val loginPage = "$base.login.loginPage"

        const val projectSelectionPage = "$base.login.projectSelectionPage"

        /**
         * The value ends in "tierSelectionPage", not in the property name. A search for
         * "productVariantSelectionPage" will not find the tag text.
         */
        const val productVariantSelectionPage = "$base.login.tierSelectionPage"
    }

    /**
     * Unqualified "$base" in this object and in Scaffold and Dasher resolves to Onboarding's
     * private base, "chat.onboarding". For example, available becomes "chat.onboarding.available".
     */
    object Onboarding {
        /**
         * This is "chat.onboarding", which is the same string as onboardingRoot.
         */
        private const val base = "${LayoutTags.base}.onboarding"

        const val loading = "$base.loading"
        const val available: String = "$base.available"

        const val topLogo = "$base.topLogo"

        /**
         * Controls for moving across the different pages and finishing onboarding.
         */
        object Scaffold {
            /**
             * Scaffold has no base of its own, so this becomes "chat.onboarding.scaffold.root".
             */
            const val root = "$base.scaffold.root"

            const val backButton = "$base.scaffold.backButton"

            const val nextButton = "$base.scaffold.nextButton"
        }

        /**
         * IDs for the components in the Dasher copy of the onboarding.
         */
        object Dasher {
            /**
             * Dasher has no base of its own, so this becomes "chat.onboarding.dasher.free".
             */
            const val free = "$base.dasher.free"

            const val business = "$base.dasher.business"
        }

        object Aida {
            object Simplified {
                object Page1 {
                    /**
                     * "$base" resolves to Simplified's base, so this becomes
                     * "chat.onboarding.aida.simplified.page1.root".
                     */
                    const val root = "$base.page1.root"

                    const val giasLockup = "$base.page1.giasLockup"

                    const val welcomeTitle = "$base.page1.welcomeTitle"

                    const val welcomeBlurb = "$base.page1.welcomeBlurb"

                    /**
                     * The index is not checked and is inserted as written. bulletIcon(2) gives
                     * "chat.onboarding.aida.simplified.page1.bullet2Icon", and -1 gives
                     * "...bullet-1Icon". The same index in bulletIcon and bulletText yields
                     * different tags.
                     */
                    fun bulletIcon(index: Int): String = "$base.page1.bullet${index}Icon"

                    fun bulletText(index: Int): String = "$base.page1.bullet${index}Text"

                    const val authButton = "$base.page1.authButton"

                    const val geolockNotice = "$base.page1.geolockNotice"

                    const val previewNotice = "$base.page1.previewNotice"

                    const val previewNoticeBlurb = "$base.page1.previewNoticeBlurb"

                    const val previewNoticeIcon = "$base.page1.previewNoticeIcon"

                    const val authorizedLabel = "$base.page1.authorizedLabel"

                    const val termsCheckbox = "$base.page1.termsCheckbox"
                }

                object Page2 {
                    /**
                     * This follows the same scheme as Page1:
                     * "chat.onboarding.aida.simplified.page2.root".
                     */
                    const val root = "$base.page2.root"

                    const val boxTitle = "$base.page2.boxTitle"

                    const val boxBlurb1 = "$base.page2.boxBlurb1"

                    const val boxBlurb2 = "$base.page2.boxBlurb2"
                }

                object Page3 {
                    const val root = "$base.page3.root"

                    const val boxTitle = "$base.page3.boxTitle"

                    const val boxBlurb = "$base.page3.boxBlurb"

                    const val allowContextRadioButton = "$base.page3.allowContextRadioButton"

                    const val allowContextInfo = "$base.page3.allowContextInfo"

                    const val askPerProjectCheckBox = "$base.page3.askPerProjectCheckBox"

                    const val noContextRadioButton = "$base.page3.noContextRadioButton"

                    const val noContextInfo = "$base.page3.noContextInfo"
                }

                /**
                 * The qualified Aida.base picks the outer prefix. An unqualified base here would
                 * name this property itself. The result is "chat.onboarding.aida.simplified".
                 */
                private const val base = "${Aida.base}.simplified"
            }

            /**
             * This is qualified with LayoutTags for the same reason, giving
             * "chat.onboarding.aida". The private consts can be declared after their uses because
             * compile-time constants do not depend on declaration order.
             */
            private const val base = "${LayoutTags.base}.onboarding.aida"
        }

        /**
         * IDs for the components of the authentication page of the onboarding.
         */
        object Authentication {
            /**
             * Qualified so the prefix comes from the top-level base and not from this property.
             */
            private const val base = "${LayoutTags.base}.onboarding.authentication"

            /**
             * This becomes "chat.onboarding.authentication.root".
             */
            const val root = "$base.root"

            const val welcomeLabel = "$base.welcome"

            const val authBlurb = "$base.authBlurb"

            const val authButton = "$base.authButton"

            const val geolockNotice = "$base.geolockNotice"

            const val experimentalNotice = "$base.experimentalNotice"

            const val authorizedLabel = "$base.authorizedLabel"
        }

        /**
         * IDs for the privacy notice page.
         */
        object PrivacyNotice {
            private const val base = "${LayoutTags.base}.onboarding.privacy"

            const val root = "$base.root"

            const val title = "$base.title"

            const val label = "$base.label"
        }

        /**
         * IDs for the terms acceptance page.
         */
        object TermsAcceptance {
            private const val base = "${LayoutTags.base}.onboarding.terms"

            const val root = "$base.root"

            const val blurb = "$base.blurb"

            const val checkbox = "$base.checkbox"
        }

        /**
         * IDs for the context sharing preference selection.
         */
        object ContextSharing {
            private const val base = "${LayoutTags.base}.onboarding.contextSharing"

            const val root = "$base.root"

            const val alwaysShareRadio = "$base.alwaysShareRadio"

            const val askForEveryProjectRadio = "$base.askForEveryProjectRadio"

            const val neverShareRadio = "$base.neverShareRadio"

            const val optProjectInCheckbox = "$base.optProjectInCheckbox"
        }
    }

    object Unsupported {
        /**
         * This is the same prefix as Onboarding's, so banner becomes "chat.onboarding.banner".
         */
        private const val base = "${LayoutTags.base}.onboarding"

        const val banner = "$base.banner"
    }

    object Timeline {
        /**
         * This resolves to "chat.timeline", which is the same string as timelineRoot.
         */
        private const val base = "${LayoutTags.base}.timeline"

        /**
         * This becomes "chat.timeline.loading".
         */
        const val loadingRoot = "$base.loading"

        /** IDs for the images of a message in the Swing timeline. */
        object Message {
            object Attachments {
                /** Image 0 gives "chat.timeline.message.attachments.image0" and its children. */
                fun imageWithIndex(index: Int) = ImageAttachment(index)

                class ImageAttachment(index: Int) : AttachedImage("$base.message.attachments", index) {
                    val errorPlaceholder = "$root.errorPlaceholder"
                }
            }
        }

        /** IDs for the attachments of the Swing query box. */
        object Query {
            object Attachments {
                /** Image 0 gives "chat.timeline.query.attachments.image0" and its children. */
                fun imageWithIndex(index: Int) = ImageAttachment(index)

                class ImageAttachment(index: Int) : AttachedImage("$base.query.attachments", index) {
                    val errorIcon = "$root.errorIcon"
                    val errorText = "$root.errorText"
                    val removeButton = "$root.removeButton"
                }
            }
        }

        /** The image at [index] among the attachments tagged [attachments], with its loaded image and loading indicator. */
        abstract class AttachedImage(attachments: String, index: Int) {
            val root = "$attachments.image$index"
            val loadedImage = "$root.image"
            val loadingIndicator = "$root.loadingIndicator"
        }

        /**
         * IDs for the content of the timeline.
         */
        object Content {
            /** Helper class for banners that contain text with an icon. */
            class Banner(baseRoot: String) {
                /**
                 * The suffix ".Banner" is capitalised and is appended to every banner. Children
                 * hang off it, for example "<baseRoot>.Banner.markdown".
                 */
                val root = "$baseRoot.Banner"

                val markdown = "$root.markdown"

                val icon = "$root.icon"
            }

            /**
             * These are plain vals, not consts, because Banner is a class. Both are built once,
             * when Content is first initialised. topBanner.root is
             * "chat.timeline.content.root.topBanner.Banner", so it starts with Content.root.
             */
            val topBanner = Banner("$base.root.topBanner")

            val bottomBanner = Banner("$base.root.bottomBanner")

            /**
             * IDs for the conversation history in the timeline.
             */
            object History {
                /**
                 * IDs for a message in the history.
                 *
                 * @param index the index for the message in the conversation history list.
                 */
                class Message(val index: Int) {
                    /**
                     * The root container for the message.
                     */
                    val root: String = "$base.message$index"

                    /**
                     * The avatar image for the message.
                     */
                    val avatar = "$root.avatar"

                    /**
                     * The container for the chunks of the message.
                     */
                    val chunksContainer = "$root.chunksContainer"

                    /**
                     * The tag for a shimmer placeholder chunk.
                     */
                    val shimmerPlaceholder: String = "$root.shimmerPlaceholder"

                    /**
                     * Creates tags for a specific chunk.
                     *
                     * @param index the index of the chunk in the list of chunks.
                     */
                    fun chunkWithIndex(index: Int) = ChunkWithIndex(this, index)

                    /**
                     * Provides access to the feedback actions available for the message.
                     */
                    val feedbackActions = Feedback(this)

                    /**
                     * Provides access to the list of attachments in the message history item.
                     */
                    val attachments = Attachments(this)

                    /**
                     * Tags for the different elements in the web and prompt citation views.
                     */
                    val webCitations = Citations(this, Citations.Type.WEB)
                    /**
                     * The two Citations differ only in type, and the type's name is part of each
                     * tag. This keeps web and prompt tags of the same message distinct.
                     */
                    val promptCitations = Citations(this, Citations.Type.PROMPT)

                    /**
                     * Tags for the different elements of the file usage view.
                     */
                    val fileUsage = FileUsage(this)

                    /** The set of different types of citations. */
                    class Citations(val parent: Message, val type: Type) {
                        // The enum's default toString supplies the segment. For message 3 this
                        // gives "chat.timeline.content.history.message3.WEB". Renaming a Type
                        // constant therefore changes the tags.
                        private val base = "${parent.root}.$type"

                        val root = "$base.root"

                        val titleIcon = "$base.titleIcon"

                        val titleLabel = "$base.titleLabel"

                        val showMoreLink = "$base.showMoreLink"

                        val markdown = "$base.markdown"

                        // The constant names appear verbatim in tag strings.
                        enum class Type {
                            WEB,
                            PROMPT
                        }
                    }

                    /**
                     * The chunk of elements for a specific message item.
                     *
                     * @param index the index of the chunk in the history response.
                     */
                    class ChunkWithIndex(val parent: Message, val index: Int) {
                        /**
                         * "$base" here is History's prefix, followed directly by the message
                         * index. Message 3, chunk 1 gives "chat.timeline.content.history3.chunk1",
                         * which does not start with the message's root. The actionItems of every
                         * chunk of one message are built from the message alone, so they share the
                         * same tags.
                         */
                        val root = "$base${parent.index}.chunk$index"

                        /** Provides access to the action items available for each chunk. */
                        val actionItems = ActionItem(parent)

                        /** Creates a tag associated with a code [index]. */
                        fun codeChunkWithIndex(index: Int): CodeChunkWithIndex {
                            // Each call builds a new instance. The strings depend only on the
                            // indices, so equal indices give equal tags.
                            return CodeChunkWithIndex(this, index)
                        }

                        /**
                         * The code chunk for a specific message item.
                         *
                         * @param index the index of the code chunk within the chunk.
                         */
                        class CodeChunkWithIndex(val parent: ChunkWithIndex, val index: Int) {
                            /**
                             * Message 3, chunk 1, code chunk 0 gives
                             * "chat.timeline.content.history3.chunk1.codeChunk0".
                             */
                            val root = "${parent.root}.codeChunk$index"

                            /** The following are buttons and/or link texts. */

                            /** Copy the chunk. */
                            val copyButton = "$root.copy"

                            /** Apply the code changes. */
                            val applyChangesButton = "$root.applyChanges"

                            val acceptChangesButton = "$root.acceptChanges"

                            val insertAtCursorButton = "$root.insertAtCursor"

                            val insertIntoNewFileButton = "$root.insertIntoNewFile"

                            val scratchFileButton = "$root.scratchFile"

                            val insertDependenciesButton = "$root.insertDependencies"

                            val insertManifestButton = "$root.insertManifest"

                            val insertResourcesButton = "$root.insertResources"

                            /** Merge button for a suggestion. */
                            val mergeSuggestionButton = "$root.mergeSuggestion"

                            /** Insert button for name suggestions. */
                            val insertNameSuggestionsButton = "$root.insertNameSuggestions"

                            /** Browse button for a topic. */
                            val browseTopicButton = "$root.browseTopic"
                        }
                    }

                    /**
                     * Tags associated with the action items available for chunks.
                     */
                    class ActionItem(val parent: Message) {
                        /** The root container for the action item. */
                        val root = "${parent.root}.actionItem"

                        /** Perform an action to each item. */
                        val actionItemButton = "$root.actionItemButton"
                    }

                    /** Tags associated with the attachments in the message history item. */
                    class Attachments(val parent: Message) {
                        /**
                         * For message 3 this is
                         * "chat.timeline.content.history.message3.attachments".
                         */
                        private val base = "${parent.root}.attachments"

                        /** The root container for the attachments. */
                        val root = "$base.root"

                        /**
                         * Obtains the tags for an image attachment for [index].
                         */
                        fun imageWithIndex(index: Int) = ImageAttachment(this, index)

                        /** The details about an image attachment for [index]. */
                        class ImageAttachment(val parent: Attachments, val index: Int) {
                            // This is built from parent.root, which already ends in ".root". Image
                            // 0 of message 3 gives "...message3.attachments.root.image0".
                            private val base = "${parent.root}.image$index"

                            /** The root container for the progress indicator or image. */
                            val root = "$base.root"

                            /** The loaded image, if successful. */
                            val loadedImage = "$base.image"

                            /** The loading progress indicator. */
                            val loadingIndicator = "$base.loadingIndicator"

                            /** The container for the Image icon and text when showing an error. */
                            val errorPlaceholder = "$base.errorPlaceholder"
                        }
                    }

                    /** Represents the different fields shown for file usage. */
                    class FileUsage(val parent: Message) {
                        /**
                         * For message 3 this is "...message3.fileUsage". It is a separate segment
                         * from the citation types, so the tags do not clash with webCitations or
                         * promptCitations.
                         */
                        private val base = "${parent.root}.fileUsage"

                        val root = "$base.root"

                        val titleIcon = "$base.titleIcon"

                        val titleLabel = "$base.titleLabel"

                        val showMoreLink = "$base.showMoreLink"

                        val markdown = "$base.markdown"
                    }

                    /**
                     * Tags for the feedback actions for a message in the timeline.
                     */
                    class Feedback(val parent: Message) {
                        /**
                         * For message 3 this is "...message3.feedback". The child tags are built
                         * from this base, not from root.
                         */
                        private val base = "${parent.root}.feedback"

                        val root = "$base.root"

                        /** Provide upvote feedback. */
                        val upvoteButton = "$base.upvote"

                        /** Provide downvote feedback. */
                        val downvoteButton = "$base.downvote"

                        /** Provide additional feedback. */
                        val feedbackButton = "$base.provideFeedback"
                    }

                    /**
                     * This is equivalent to calling the constructor. Nothing is cached, and equal
                     * indices give equal strings.
                     */
                    companion object {
                        /**
                         * Creates the tags for the message at [index].
                         */
                        fun withIndex(index: Int) = Message(index)
                    }
                }

                // The nested classes above read this private const. It resolves to
                // "chat.timeline.content.history".
                private const val base = "${Content.base}.history"

                /**
                 * The root container for the array of messages. Inside there's an individual container for
                 * each message.
                 */
                const val messages = "$base.messages"

                // This becomes "chat.timeline.content.history.root". It is distinct from messages,
                // which is "...history.messages".
                const val root = "$base.root"

                const val scrollToBottom = "$base.scrollToBottom"
            }

            /** IDs for the Timeline when it's empty. */
            object EmptyState {
                /**
                 * Returns the tags for a prewritten query with an [index].
                 */
                fun sampleQueryWithIndex(index: Int) = SampleQuery(index)

                /** One of the prewritten queries that are available in [EmptyState]. */
                class SampleQuery(val index: Int) {
                    // The qualified EmptyState.base picks the object's prefix and not this
                    // property. Query 2 gives "chat.timeline.content.emptyState.sampleQuery2".
                    private val base = "${EmptyState.base}.sampleQuery$index"

                    val root = "$base.root"

                    /** The text of the sample query. */
                    val queryText = "$base.queryText"

                    val arrowIcon = "$base.arrowIcon"
                }

                /**
                 * This resolves to "chat.timeline.content.emptyState".
                 */
                private const val base = "${Content.base}.emptyState"

                const val root = "$base.root"

                const val greetingFirstRow = "$base.greetingFirstRow"

                const val greetingSecondRow = "$base.greetingSecondRow"

                const val sampleQueriesBlurb = "$base.sampleQueriesBlurb"

                /**
                 * The banner root becomes
                 * "chat.timeline.content.emptyState.informationMessage.Banner".
                 */
                val informationMessage = Banner("$base.informationMessage")
            }

            /**
             * The menu with the user's query history.
             *
             * Provides the IDs for each element of the query history popup.
             */
            object QueryHistoryPopup {
                /** A specific query entry shown in the popup. */
                class HistoryEntry(val index: Int) {
                    /**
                     * Entry 0 gives "chat.timeline.content.queryHistoryPopup.historyEntry0".
                     */
                    private val base = "${QueryHistoryPopup.base}.historyEntry$index"

                    val root = "$base.root"

                    val queryText = "$base.queryText"
                }

                private const val base = "${Content.base}.queryHistoryPopup"

                const val root = "$base.root"

                const val header = "$base.header"

                const val headerTitle = "$base.headerTitle"

                const val list = "$base.list"

                /** Provides the tags for the query entry at [index]. */
                fun entryWithIndex(index: Int) = HistoryEntry(index)
            }

            /**
             * Provides the elements for a region in the Chat where the user can type to send a query.
             */
            object QueryBox {
                /** IDs for the actions bar of the query box. */
                object ActionsBar {
                    /** The different sets of attachments available for the Query Box. */
                    object Attachments {
                        /** The loading indicator and image for the user attachments. */
                        class ImageAttachment(val index: Int) {
                            /** The root container with all the elements. */
                            val root = "$base.image$index"

                            /** The loaded image, if successful. */
                            val loadedImage = "$root.image"

                            /** The loading progress indicator. */
                            val loadingIndicator = "$root.loadingIndicator"

                            /** The error icon when failed. */
                            val errorIcon = "$root.errorIcon"

                            /** The error message explaining the error. */
                            val errorText = "$root.errorText"

                            /**
                             * "$base" resolves to the Attachments object's prefix. Image 0 gives
                             * "chat.timeline.content.queryBox.attachments.image0.removeButton".
                             */
                            val removeButton = "$root.removeButton"
                        }

                        /**
                         * This is "chat.timeline.content.queryBox.attachments". It is a different
                         * prefix from the per-message attachments in History.
                         */
                        private const val base = "${QueryBox.base}.attachments"

                        /** The root container for the attachments. */
                        const val root = "$base.root"

                        /** Returns the tags for the image having an [index]. */
                        fun imageWithIndex(index: Int) = ImageAttachment(index)
                    }

                    /**
                     * This is built from Content, not QueryBox, so root is
                     * "chat.timeline.content.actionsBar.root". The three buttons below use
                     * QueryBox.base instead, for example
                     * "chat.timeline.content.queryBox.submitButton".
                     */
                    private const val base = "${Content.base}.actionsBar"

                    const val root = "$base.root"

                    /** Opens a dialog that allows to open a file and send its contents as attachment. */
                    const val attachButton = "${QueryBox.base}.attachFileButton"

                    /** Opens a menu with the list of the user's previous queries. */
                    const val historyButton = "${QueryBox.base}.historyButton"

                    /** Provides the submit action button. */
                    const val submitButton = "${QueryBox.base}.submitButton"
                }

                /** The completion pop-up of the query box. */
                object CompletionPopup {
                    /** The Component category in the completion pop-up */
                    class Category(rowIndex: Int) {
                        /**
                         * Categories and options may share row numbers. The "category" and
                         * "option" segments keep their tags apart. Row 2 gives
                         * "chat.timeline.content.completionPopup.category2".
                         */
                        val root = "$base.category$rowIndex"

                        val name = "$root.name"

                        val description = "$root.description"
                    }

                    /** The Component option in the completion pop-up */
                    class CompletionOption(rowIndex: Int) {
                        val root = "$base.option$rowIndex"

                        val icon = "$root.icon"

                        val name = "$root.name"

                        val details = "$root.details"

                        val moduleName = "$root.moduleName"
                    }

                    /**
                     * This sits under Content and not QueryBox:
                     * "chat.timeline.content.completionPopup".
                     */
                    private const val base = "${Content.base}.completionPopup"

                    const val root = "$base.root"
                }

                /**
                 * This resolves to "chat.timeline.content.queryBox".
                 */
                private const val base = "${Content.base}.queryBox"

                const val root = "$base.root"

                const val contentRoot = "$base.contentRoot"

                /** The text area where the prompt is typed. */
                const val textArea = "$base.textArea"

                /** The context tab in the query box */
                object ContextDrawer {
                    /** Represents a user's file shown in the context tab. */
                    class UserFile(val index: Int) {
                        /** The root view for the entry. */
                        val root = "${ContextDrawer.base}.file$index"

                        /** The filename of the entry. */
                        val filename = "$root.filename"

                        /** Removes the file from context. */
                        val removeButton = "$root.removeButton"

                        /** The details of the file. */
                        val details = "$root.details"

                        /** The module the file belongs to. */
                        val moduleName = "$root.moduleName"
                    }

                    /** Represents a context provider shown in the context tab. */
                    class GeminiContextProvider(val index: Int) {
                        /** The root view for the entry. */
                        val root = "${ContextDrawer.base}.provider$index"

                        /** The context provider name. */
                        val name = "$root.name"

                        /** The details of the context provider. */
                        val details = "$root.details"
                    }

                    /**
                     * The segment is capitalised: "chat.timeline.content.ContextDrawer". File 0 is
                     * "...ContextDrawer.file0" and provider 0 is "...ContextDrawer.provider0". The
                     * two kinds never collide for the same index.
                     */
                    private const val base = "${Content.base}.ContextDrawer"

                    /** The root view of the Context Tab */
                    const val root = "$base.root"

                    /** The tag of placeholder */
                    const val placeHolder = "$base.placeHolder"

                    /** The header for the Context drawer. */
                    const val header = "$base.header"

                    /** Expands or collapses the context drawer. */
                    const val collapseToggle = "$base.collapseToggle"

                    /** The header for the user's items. */
                    const val userHeader = "$base.userHeader"

                    /** The details about excluded files. */
                    const val excluded = "$base.excluded"

                    /** Clear context button. */
                    const val clear = "$base.clear"

                    /** The view when Gemini is disabled. */
                    const val geminiDisabledMessage = "$base.geminiDisabledMessage"

                    /** Returns the tags for the user file at [index]. */
                    fun fileWithIndex(index: Int) = UserFile(index)

                    /**
                     * Returns the tags for the context provider at the given index. The index is
                     * not checked.
                     */
                    fun providerWithIndex(index: Int) = GeminiContextProvider(index)
                }

                /**
                 * The popup showing information about a reference.
                 */
                object ReferenceInfoPopup {
                    /**
                     * This sits under Content, not QueryBox:
                     * "chat.timeline.content.referenceInfoPopup".
                     */
                    private const val base = "${Content.base}.referenceInfoPopup"

                    /** The root view */
                    const val root = "$base.root"

                    /** The information message */
                    const val text = "$base.content"
                }
            }

            /**
             * This resolves to "chat.timeline.content". Every tag under Content begins with it.
             */
            private const val base = "${Timeline.base}.content"

            /**
             * The root container of the timeline content.
             */
            const val root = "$base.root"

            const val tierBanner = "$base.tierBanner"

            /**
             * Legal disclaimers.
             */
            const val legalDisclaimer = "$base.legalDisclaimer"
        }
    }
}
