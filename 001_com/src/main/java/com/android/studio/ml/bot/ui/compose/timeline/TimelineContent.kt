/*
 * Composables that draw the timeline. TimelineContent stacks an issue banner, the message list or
 * its empty state, the tier banner, the context drawer and the query box; it hands each message to
 * Message, and Message hands each chunk to Chunk. Chunk picks a renderer by chunk kind, and code
 * blocks inside unified markdown get CodeActions. The two chunk-action callbacks pass unchanged
 * from TimelineContent through Message and Chunk to CodeActions, which calls them as its block
 * enters and leaves composition. Message state (inProgress, feedbackModel) and the context
 * drawer's flows are read as Compose state, so these views recompose when they change.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.ModelError
import com.android.studio.ml.ModelIssue
import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.ProductVariant
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.MessageFeedbackModel
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.clipboard.DependencyTransferableData
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi.Timeline as Ui
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.emptystate.SuggestedQueries
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.android.studio.ml.bot.ui.compose.timeline.messages.CustomMarkdownBlockRenderer
import com.android.studio.ml.bot.ui.compose.timeline.messages.HighlighterProvider
import com.android.studio.ml.bot.ui.compose.timeline.messages.ScrollToBottomVisible
import com.android.studio.ml.bot.ui.compose.timeline.messages.ScrollToLastItemAction
import com.android.studio.ml.bot.ui.compose.timeline.messages.TimelineMarkdownStylingTweaker
import com.android.studio.ml.bot.ui.compose.timeline.messages.ToolCallRow
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBox
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxController
import com.android.studio.ml.deprecation.DeprecationPolicy
import com.android.tools.idea.studiobot.ActionItem
import com.android.tools.idea.studiobot.Citation
import com.intellij.codeInsight.editorActions.TextBlockTransferable
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import icons.SmlIconsCompose
import org.jetbrains.jewel.foundation.code.highlighting.LocalCodeHighlighter
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.rendering.DefaultMarkdownBlockRenderer
import org.jetbrains.jewel.ui.component.CheckboxRow
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * The timeline: a banner of the model's issue, the messages (or, before the first, the welcome message and the sample queries,
 * each sent on a click) with a Scroll to Bottom button where the flag allows it, the tier
 * banner, the context drawer and the query box. Code is highlighted by the registered highlighters.
 */
@Composable
internal fun TimelineContent(
  timelineState: TimelineState.Content,
  queryBoxController: QueryBoxController,
  contextDrawerState: ContextDrawerState,
  projectProvider: ProjectProvider,
  copyPasteManager: CopyPasteManager,
  deprecationPolicy: DeprecationPolicy,
  studioBotFlags: StudioBotFlags,
  onSubmitClick: () -> Unit,
  onAttachClick: () -> Unit,
  onAppearanceAnimationComplete: () -> Unit,
  productVariant: ProductVariant,
  productBrandingProvider: ProductBrandingProvider,
  modifier: Modifier = Modifier,
  onChunkActionsAdded: (List<ChunkAction>) -> Unit,
  onChunkActionsDisposed: (List<ChunkAction>) -> Unit,
  modelIssue: ModelIssue,
) {
  // This scope is tied to this composition, so Compose cancels it when TimelineContent leaves.
  // Both the highlighter and the scroll button's action run in it.
  val scope = rememberCoroutineScope()
  // The highlighter is remembered per projectProvider instance: a new provider builds a new
  // highlighter, and recompositions otherwise reuse the old one.
  val highlighter = remember(projectProvider) { HighlighterProvider.getHighlighter(projectProvider.project, scope) }
  // One list state is shared by the LazyColumn, the auto-scroll effect, ScrollToBottomVisible and
  // ScrollToLastItemAction, so all four see the same scroll position.
  val listState = rememberLazyListState()
  val messages = timelineState.messages
  // The effect is keyed on the message count, so it restarts only when a message is added or
  // removed, not while a streaming answer grows. For example, going from 3 to 4 messages scrolls
  // to index 3. The guard skips the empty list, whose lastIndex is -1.
  LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.animateScrollToItem(messages.lastIndex) }
  // Markdown renderers below read the code highlighter from LocalCodeHighlighter.
  CompositionLocalProvider(LocalCodeHighlighter provides highlighter) {
    Column(modifier.fillMaxSize().background(Ui.background)) {
      // A licensing description or privacy text shows above the messages with 12dp padding; None
      // adds nothing.
      when (modelIssue) {
        is ModelIssue.LicensingIssue -> Text(modelIssue.description, Modifier.padding(12.dp))
        is ModelIssue.PrivacyNotice -> Text(modelIssue.text, Modifier.padding(12.dp))
        ModelIssue.None -> {}
      }
      // weight(1f) gives this box all the height left after the banners, the drawer and the query
      // box, which keep their natural size.
      Box(Modifier.weight(1f).fillMaxWidth()) {
        // The welcome text and sample queries show only while there are no messages; once there is
        // one, the list replaces them.
        if (messages.isEmpty()) Column(Modifier.padding(Ui.History.contentPadding).testTag(LayoutTags.Timeline.Content.EmptyState.root)) {
          Text(StringUtil.removeHtmlTags(productBrandingProvider.chatWelcomeMessage))
          // The transition state starts hidden with target shown, so a transition driven by it
          // moves from hidden to shown. Because it is remembered, it does not start over on
          // recomposition.
          val visibility = remember { MutableTransitionState(false).apply { targetState = true } }
          // A click first puts the sample into the query box and only then submits, so
          // onSubmitClick sees that query.
          SuggestedQueries(productBrandingProvider.sampleQueries, visibility, 0) { queryBoxController.setQuery(it); onSubmitClick() }
        }
        else SelectionContainer {
          // The LazyColumn sits inside SelectionContainer, so text can be selected across
          // messages. It scrolls through the shared listState.
          LazyColumn(Modifier.fillMaxSize(), listState, Ui.History.contentPadding,
                     verticalArrangement = Arrangement.spacedBy(Ui.History.messageGapHeight)) {
            // Items have no key and are matched by position; each composes Message with the
            // project and both chunk-action callbacks.
            items(messages) { message -> Message(message, projectProvider.project, copyPasteManager, onChunkActionsAdded, onChunkActionsDisposed) }
          }
        }
        // The visibility check is built once per listState, then called below as the last of the
        // button's three conditions.
        val scrollToBottomVisible = remember(listState) { ScrollToBottomVisible(listState) }
        // Because && short-circuits, scrollToBottomVisible is not called when the flag is off or
        // the list is empty.
        if (studioBotFlags.isScrollToBottomButtonEnabled() && messages.isNotEmpty() && scrollToBottomVisible()) {
          // The click action is remembered per listState, so recompositions reuse one action
          // object. The Box lets the button float at the bottom end over the list.
          OutlinedButton(remember(listState) { ScrollToLastItemAction(scope, listState) },
                         Modifier.align(Alignment.BottomEnd).padding(12.dp).testTag(LayoutTags.Timeline.Content.History.scrollToBottom)) { Text("\u2193") }
        }
      }
      // The tier banner appears only when the provider returns text for these flags and this
      // variant.
      productBrandingProvider.bottomTimelineTierBannerText(studioBotFlags, productVariant)?.let { TierBanner(it, Modifier.padding(horizontal = 12.dp)) }
      ContextDrawer(contextDrawerState)
      // The query box is enabled only when the timeline is not busy and the deprecation status is
      // not UNSUPPORTED.
      QueryBox(queryBoxController, !timelineState.isBusy && deprecationPolicy.status != DeprecationPolicy.DeprecationStatus.UNSUPPORTED, onSubmitClick, onAttachClick)
    }
  }
}

/**
 * Draws one message as a row: an avatar for user questions, then a column with attachment
 * thumbnails, all chunks, a spinner and feedback.
 */
@Composable
private fun Message(
  message: ComposeMessage,
  project: Project,
  copyPasteManager: CopyPasteManager,
  onChunkActionsAdded: (List<ChunkAction>) -> Unit,
  onChunkActionsDisposed: (List<ChunkAction>) -> Unit,
) {
  // The bot flag decides whether the column gets the rounded background and inner padding.
  val bot = message is ComposeMessage.BotResponse
  Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) {
    // Only user questions get an avatar, so a bot answer's column starts at the row's left edge.
    if (message is ComposeMessage.UserQuestion) {
      Image(message.userAvatar, null, Modifier.size(Ui.History.Message.avatarSize).clip(CircleShape))
    }
    val shape = RoundedCornerShape(Ui.History.Message.BotResponse.cornerRadius)
    // Background comes before padding, so the padding falls inside the rounded background.
    // weight(1f) lets the column take the row's width left after the avatar.
    Column(
      Modifier.weight(1f).then(if (bot) Modifier.background(Ui.History.Message.BotResponse.background, shape).padding(Ui.History.Message.BotResponse.padding) else Modifier),
      Arrangement.spacedBy(Ui.History.Message.chunksGapHeight),
    ) {
      (message as? ComposeMessage.UserQuestion)?.imageAttachments?.forEach { image ->
        (image.painter.value as? LoadablePainter.Loaded)?.let { Image(it.painter, image.path?.fileName?.toString(), Modifier.size(64.dp)) }
      }
      (message.chunks + message.verifiedResponseChunks).forEach { Chunk(message, it, project, copyPasteManager, onChunkActionsAdded, onChunkActionsDisposed) }
      // The spinner shows while inProgress is true; a BotResponse starts with it true.
      if (message.inProgress.value) CircularProgressIndicator()
      // Feedback controls appear only once a feedback model is set and reports itself valid.
      message.feedbackModel.value?.takeIf { it.isValid }?.let { Feedback(it) }
    }
  }
}

/**
 * Renders one chunk by its kind, with the timeline's markdown styling and the theme's info colour
 * for secondary text.
 */
@Composable
private fun Chunk(
  message: ComposeMessage,
  chunk: ComposeChunk,
  project: Project,
  copyPasteManager: CopyPasteManager,
  onChunkActionsAdded: (List<ChunkAction>) -> Unit,
  onChunkActionsDisposed: (List<ChunkAction>) -> Unit,
) {
  val styling = TimelineMarkdownStylingTweaker.tweakMarkdownStylingForTimeline()
  val info = JewelTheme.globalColors.text.info
  // Code and ToolCallResponse chunks draw nothing here. Code blocks appear inside UnifiedMarkdown,
  // whose renderer receives CodeActions as the view for each block.
  when (chunk) {
    is ComposeChunk.Text -> Text(chunk.text)
    is ComposeChunk.Markdown -> DefaultMarkdownBlockRenderer(styling).render(chunk.markdownBlocks)
    is ComposeChunk.UnifiedMarkdown ->
      CustomMarkdownBlockRenderer(styling, message, chunk.chunks) { code, _ -> CodeActions(code, project, copyPasteManager, onChunkActionsAdded, onChunkActionsDisposed) }
        .render(chunk.markdownBlocks)
    is ComposeChunk.Error -> Column {
      // The title is red only for severity Error; any other severity uses the info colour.
      Text(chunk.title, fontWeight = FontWeight.Bold, color = if (chunk.severity == ModelError.Severity.Error) ERROR_RED else info)
      DefaultMarkdownBlockRenderer(styling).render(chunk.markdownBlocks)
      ActionButtons(chunk.actions)
    }
    is ComposeChunk.ToolCall<*> -> ToolCallRow(chunk)
    is ComposeChunk.BlockedCode -> Text(SmlBundle.message("sml.studiobot.timeline.blocked.code"), color = info)
    is ComposeChunk.Citations -> chunk.citations.forEach { Text(it.source(), color = info) }
    is ComposeChunk.FileUsage -> chunk.fileUsage.files.forEach { Text(it, color = info) }
    is ComposeChunk.Actions -> ActionButtons(chunk.actions)
    is ComposeChunk.Code, is ComposeChunk.ToolCallResponse -> {}
  }
}

/**
 * An opaque colour for the titles of error chunks whose severity is Error.
 */
private val ERROR_RED = androidx.compose.ui.graphics.Color(0xFFDB5C5C)

/**
 * A web citation shows its URL, or an empty string when the URL is null. A remote one joins
 * repositoryUrl and filePath with no separator, so "repo/" and "src/A.kt" give "repo/src/A.kt".
 */
private fun Citation.source() = when (this) {
  is Citation.Web -> url.orEmpty()
  is Citation.RemoteRepository -> repositoryUrl + filePath
  is Citation.LocalFile -> filePath
}

/**
 * Lays out action items in a row with 8dp gaps.
 */
@Composable
private fun ActionButtons(actions: List<ActionItem>) = Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
  // Only Button items are drawn; action items of any other kind are dropped.
  actions.filterIsInstance<ActionItem.Button>().forEach { OutlinedButton(it.onClick) { Text(it.text) } }
}

/** A finished code block's copy button and its chunk actions, each run on [project]; the chunk actions are registered while they show. */
@Composable
private fun CodeActions(code: ComposeChunk.Code, project: Project, copyPasteManager: CopyPasteManager, onAdded: (List<ChunkAction>) -> Unit, onDisposed: (List<ChunkAction>) -> Unit) {
  // Keyed on the action list: the first composition reports the list as added. When the list
  // changes or the block leaves, onDispose reports the old list before any new list is added.
  DisposableEffect(code.actions) {
    onAdded(code.actions)
    onDispose { onDisposed(code.actions) }
  }
  Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    // The copied text carries the code's dependencies and metadata as DependencyTransferableData,
    // alongside the plain text, for paste handlers that read it.
    OutlinedButton({ copyPasteManager.setContents(TextBlockTransferable(code.code.text, listOf(DependencyTransferableData(code.code.dependencies, code.code.metadata)), null)) }) { Text("Copy") }
    // Each action gets an event whose data context answers only the PROJECT key, with the given
    // project, and null for every other key. The place is "ChatTimeline".
    code.actions.forEach { action ->
      OutlinedButton({ action.actionPerformed(AnActionEvent.createEvent(action, { if (CommonDataKeys.PROJECT.`is`(it)) project else null }, null, "ChatTimeline", ActionUiKind.NONE, null)) }) {
        Text(action.templateText)
      }
    }
  }
}

/** Thumbs up and down; a rating is reported as the user's feedback. */
@Composable
private fun Feedback(model: MessageFeedbackModel) {
  // The rating is read through a delegate, so both icons re-tint when it changes.
  val rating by model.rating
  Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
    // Each pair links a rating, its icon and its click handler.
    listOf(
      Triple(MessageFeedbackModel.Rating.Upvoted, SmlIconsCompose.like, model::onUpvoteClick),
      Triple(MessageFeedbackModel.Rating.Downvoted, SmlIconsCompose.dislike, model::onDownvoteClick),
    ).forEach { (value, icon, onClick) ->
      IconButton({ onClick(); model.onSubmitFeedback(ChatBotEvent.UserFeedback(model.metadata, model.rating.value)) }) {
        // The icon matching the current rating uses the normal text colour; the other uses the
        // info colour.
        Icon(key = icon, contentDescription = null, iconClass = SmlIconsCompose::class.java, tint = if (rating == value) JewelTheme.globalColors.text.normal else JewelTheme.globalColors.text.info)
      }
    }
  }
}

/** The files attached to the queries, each removable, and the context providers, each toggled on or off. */
@Composable
private fun ContextDrawer(state: ContextDrawerState) {
  // Both state flows are collected as Compose state, so adding, removing or toggling redraws the
  // drawer.
  val files by state.userAttachmentsStateFlow.collectAsState()
  val providers by state.geminiProvidersStateFlow.collectAsState()
  Column(Modifier.padding(horizontal = 12.dp)) {
    files.forEach { file ->
      Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // A file shows its project-relative path when there is one, otherwise its file name.
        Text(file.projectRelativePath ?: file.path.fileName.toString())
        Icon(AllIconsKeys.General.Remove, "Remove", Modifier.clickable { state.removeAttachment(file) })
      }
    }
    // A null provider list shows nothing, and providers without display info are skipped.
    providers.orEmpty().forEach { provider ->
      provider.provider.contextDrawerDisplayInfo?.let { info ->
        CheckboxRow(info.name, provider.enabled, { state.toggle(provider.provider, it) })
      }
    }
  }
}
