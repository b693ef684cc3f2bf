/*
 * Renders the chat timeline screen in two layers. The first overload collects the controller's
 * state flows and several shared providers into Compose state, and turns controller methods into
 * plain callbacks. It then hands everything to the second overload, which takes no controller and
 * does no lookups of its own. That overload draws the full timeline only when the state is Content
 * and shows a loading indicator otherwise. Because the collected values are read through delegated
 * properties, each new emission recomposes the first overload and passes fresh values down.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.android.studio.ml.ChatBrandingProvider
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.ModelIssue
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.GeminiApiKeyService
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.ui.NavDestination
import com.android.studio.ml.bot.ui.compose.LoadingIndicator
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxController
import com.android.studio.ml.deprecation.DeprecationPolicy
import com.android.studio.ml.deprecation.GeminiApiStatusProvider
import com.intellij.openapi.ide.CopyPasteManager

import org.jetbrains.annotations.VisibleForTesting

/**
 * Controller-bound entry point: `activeModelProvider` is not rendered here and is only captured by
 * the submit, edit and regenerate callbacks.
 */
@Composable
fun ChatTimeline(
  navDestination: NavDestination.Timeline,
  activeModelProvider: ModelProvider,
  controller: ComposeTimelineController,
  modifier: Modifier = Modifier,
) {
  // The argument-free `collectAsState` works only on a StateFlow, so each value starts from the
  // flow's current value and no placeholder is ever shown.
  val timelineState by controller.timelineState.collectAsState()
  val modelIssue by controller.modelIssueState.collectAsState()
  // `GeminiUserInfoProvider.current()` is called on every recomposition; collection restarts only
  // if it hands back a different flow instance.
  val userInfo by GeminiUserInfoProvider.current().userInfo.collectAsState()
  val bannerState by controller.deprecationBannerState.collectAsState()
  // The deprecation policy comes from a shared status provider rather than the controller, so it
  // is the same for every timeline.
  val deprecationPolicy by GeminiApiStatusProvider.getInstance().deprecationPolicyFlow.collectAsState()
  val brandingProvider by controller.brandingProvider.collectAsState()
  val cancellableQueryState by controller.cancellableQueryState.collectAsState()
  // The query box, context drawer state and changes drawer state are passed on as objects, not
  // collected values; the nullable changes drawer state goes through unchanged.
  val queryBoxController = controller.queryBoxController
  val contextDrawerState = controller.contextDrawerController.state
  val agentChangesDrawerState = controller.agentChangesDrawerState
  // Keyed on `controller`, so the wrapper is built once per controller and stays the same object
  // across recompositions; it wraps whatever `controller.project` held when it was first
  // remembered.
  val projectProvider = remember(controller) { ProjectProvider.wrap(controller.project) }
  // `isPlanExpanded`, `isAutoScroll` and `sessionTopicState` are collected inline in the argument
  // list, which is fine because call order stays fixed between compositions. The submit and attach
  // callbacks become null whenever the state is not Content. Edit and Regenerate both go through
  // `editAndResendQuery`; Regenerate passes null text in place of a replacement.
  ChatTimeline(
    navDestination = navDestination,
    timelineState = timelineState,
    queryBoxController = queryBoxController,
    contextDrawerState = contextDrawerState,
    agentChangesDrawerState = agentChangesDrawerState,
    projectProvider = projectProvider,
    copyPasteManager = CopyPasteManager.getInstance(),
    studioBotFlags = controller.studioBotFlags,
    modelIssue = modelIssue,
    deprecationBannerState = bannerState,
    dismissDeprecated = controller::dismissDeprecated,
    // The click handlers capture the content state seen in this composition.
    onSubmitClick =
      (timelineState as? TimelineState.Content)?.let { content ->
        { controller.submitUserQuery(content, activeModelProvider) }
      },
    onAttachClick =
      (timelineState as? TimelineState.Content)?.let { content ->
        { controller.attachFile(content) }
      },
    onAppearanceAnimationComplete = controller::appearanceAnimationCompleted,
    deprecationPolicy = deprecationPolicy,
    modifier = modifier,
    userInfo = userInfo,
    productBrandingProvider = brandingProvider,
    appSettings = controller.appSettings,
    queryState = cancellableQueryState,
    isPlanExpanded = controller.isPlanExpanded.collectAsState().value,
    onPlanExpandedChange = { isExpanded -> controller.setPlanExpanded(isExpanded) },
    onCancelPlan = { controller.cancelPlan() },
    responseMode = controller.responseMode,
    geminiApiKeyService = GeminiApiKeyService.getInstance(),
    isAutoScroll = controller.isAutoScrollEnabled.collectAsState().value,
    onToggleAutoScroll = controller::setIsAutoScrollEnabled,
    sessionTopicState = controller.sessionTopicState.collectAsState().value,
    onDismissSessionTopic = controller::dismissSessionTopic,
    onShowActions = { actions -> controller.registerChunkActions(actions) },
    onDisposeActions = { actions -> controller.unregisterChunkActions(actions) },
    onUserMessageAction = { action ->
      when (action) {
        is UserMessageAction.Delete -> controller.deleteConversation(action.conversationId)
        is UserMessageAction.Edit ->
          controller.editAndResendQuery(action.conversationId, action.newText, activeModelProvider)
        is UserMessageAction.Regenerate ->
          controller.editAndResendQuery(action.conversationId, null, activeModelProvider)
      }
    },
    onRemoveFromQueue = { queuedMessage -> controller.removeFromQueue(queuedMessage) },
  )
}

/**
 * Fully parameterised form with no controller or singleton lookups, so a caller can drive it with
 * fixed values. The four action callbacks default to no-op lambdas, but their types still allow an
 * explicit null.
 */
@VisibleForTesting
@Composable
fun ChatTimeline(
  navDestination: NavDestination.Timeline,
  timelineState: TimelineState,
  queryBoxController: QueryBoxController,
  contextDrawerState: ContextDrawerState,
  agentChangesDrawerState: AgentChangesDrawerState?,
  projectProvider: ProjectProvider,
  copyPasteManager: CopyPasteManager,
  studioBotFlags: StudioBotFlags,
  modelIssue: ModelIssue,
  deprecationBannerState: DeprecationBannerState,
  dismissDeprecated: () -> Unit,
  onSubmitClick: (() -> Unit)?,
  onAttachClick: (() -> Unit)?,
  onAppearanceAnimationComplete: () -> Unit,
  deprecationPolicy: DeprecationPolicy,
  modifier: Modifier = Modifier,
  userInfo: GeminiUserInfo?,
  productBrandingProvider: ChatBrandingProvider,
  appSettings: StudioBotAppSettings,
  queryState: CancellableQueryState,
  isPlanExpanded: Boolean,
  onPlanExpandedChange: (Boolean) -> Unit,
  onCancelPlan: () -> Unit,
  responseMode: ResponseMode,
  geminiApiKeyService: GeminiApiKeyService,
  isAutoScroll: Boolean,
  onToggleAutoScroll: (Boolean) -> Unit,
  sessionTopicState: SessionTopicState,
  onDismissSessionTopic: (String) -> Unit,
  onShowActions: ((List<ChunkAction>) -> Unit)? = {},
  onDisposeActions: ((List<ChunkAction>) -> Unit)? = {},
  onUserMessageAction: ((UserMessageAction) -> Unit)? = {},
  onRemoveFromQueue: ((QueuedMessage) -> Unit)? = {},
) {
  // The smart cast lets `TimelineContent` receive the narrowed Content state; every other state
  // falls through to the loading branch.
  if (timelineState is TimelineState.Content) {
    // The caller's modifier is kept and a tag is appended, so tests can tell this branch from the
    // loading one by tag alone.
    TimelineContent(
      navDestination = navDestination,
      timelineState = timelineState,
      queryBoxController = queryBoxController,
      contextDrawerState = contextDrawerState,
      agentChangesDrawerState = agentChangesDrawerState,
      projectProvider = projectProvider,
      copyPasteManager = copyPasteManager,
      deprecationPolicy = deprecationPolicy,
      studioBotFlags = studioBotFlags,
      appSettings = appSettings,
      modelIssue = modelIssue,
      deprecationBannerState = deprecationBannerState,
      dismissDeprecated = dismissDeprecated,
      onSubmitClick = onSubmitClick,
      onAttachClick = onAttachClick,
      onAppearanceAnimationComplete = onAppearanceAnimationComplete,
      userInfo = userInfo,
      productBrandingProvider = productBrandingProvider,
      queryState = queryState,
      isPlanExpanded = isPlanExpanded,
      onPlanExpandedChange = onPlanExpandedChange,
      onCancelPlan = onCancelPlan,
      responseMode = responseMode,
      geminiApiKeyService = geminiApiKeyService,
      isAutoScrollEnabled = isAutoScroll,
      onToggleAutoScroll = onToggleAutoScroll,
      sessionTopicState = sessionTopicState,
      onDismissSessionTopic = onDismissSessionTopic,
      modifier = modifier.testTag("chat.timeline.content.root"),
      onShowActions = onShowActions,
      onDisposeActions = onDisposeActions,
      onUserMessageAction = onUserMessageAction,
      onRemoveFromQueue = onRemoveFromQueue,
    )
  } else {
    // Every other parameter is ignored in this branch, including the callbacks, so no action can
    // fire while loading is shown.
    LoadingIndicator(modifier.testTag("chat.timeline.loading"))
  }
}
