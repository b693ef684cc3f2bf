/*
 * Renders the chat timeline in Compose. The first overload reads the controller's timeline and
 * model-issue state, plus the active product variant, as Compose state. It passes them to a second
 * overload along with shared services and lambdas that call back into the controller. So state
 * flows down and user actions flow back up to the controller. The second overload shows the full
 * timeline only when the state is Content and a loading indicator otherwise, giving each root a
 * test tag.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.android.studio.ml.ActiveProductVariantProvider
import com.android.studio.ml.ModelIssue
import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.ProductVariant
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.LoadingIndicator
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxController
import com.android.studio.ml.deprecation.DeprecationPolicy
import com.intellij.openapi.ide.CopyPasteManager

import org.jetbrains.annotations.VisibleForTesting

/**
 * Binds a ComposeTimelineController to the overload below. Every callback just forwards to a
 * controller method, so submit, attach, animation completion and chunk-action registration are all
 * handled by the controller.
 */
@Composable
fun ChatTimeline(
  controller: ComposeTimelineController,
  deprecationPolicy: DeprecationPolicy,
  modifier: Modifier = Modifier,
) {
  // Each collectAsState subscription lives while this composable is in composition, and any new
  // value recomposes it and the overload it calls.
  val timelineState by controller.timelineState.collectAsState()
  val modelIssue by controller.modelIssueState.collectAsState()
  // The product variant comes from an application-wide provider rather than the controller.
  val productVariant by ActiveProductVariantProvider.getInstance().currentVariant.collectAsState()

  ChatTimeline(
    timelineState = timelineState,
    queryBoxController = controller.queryBoxController,
    contextDrawerState = controller.contextDrawerController.state,
    projectProvider = ProjectProvider.wrap(controller.project),
    copyPasteManager = CopyPasteManager.getInstance(),
    modelIssue = modelIssue,
    studioBotFlags = controller.studioBotFlags,
    onSubmitClick = { controller.submitUserQuery() },
    onAttachClick = { controller.attachFile() },
    onAppearanceAnimationComplete = { controller.appearanceAnimationCompleted() },
    deprecationPolicy = deprecationPolicy,
    modifier = modifier,
    productVariant = productVariant,
    productBrandingProvider = ProductBrandingProvider.getInstance(),
    onChunkActionsAdded = { controller.registerChunkActions(it) },
    onChunkActionsDisposed = { controller.unregisterChunkActions(it) },
  )
}

/**
 * Because this overload takes plain values and lambdas, tests can pass fixed state and fakes. The
 * chunk-action callbacks default to no-ops, so callers may omit them.
 */
@Composable
@VisibleForTesting
fun ChatTimeline(
  timelineState: TimelineState,
  queryBoxController: QueryBoxController,
  contextDrawerState: ContextDrawerState,
  projectProvider: ProjectProvider,
  copyPasteManager: CopyPasteManager,
  studioBotFlags: StudioBotFlags,
  modelIssue: ModelIssue,
  onSubmitClick: () -> Unit,
  onAttachClick: () -> Unit,
  onAppearanceAnimationComplete: () -> Unit,
  deprecationPolicy: DeprecationPolicy,
  modifier: Modifier = Modifier,
  productVariant: ProductVariant,
  productBrandingProvider: ProductBrandingProvider,
  onChunkActionsAdded: (List<ChunkAction>) -> Unit = {},
  onChunkActionsDisposed: (List<ChunkAction>) -> Unit = {},
) {
  // The type check also smart-casts timelineState to TimelineState.Content, which is what
  // TimelineContent is given.
  if (timelineState is TimelineState.Content) {
    TimelineContent(
      timelineState = timelineState,
      queryBoxController = queryBoxController,
      contextDrawerState = contextDrawerState,
      projectProvider = projectProvider,
      copyPasteManager = copyPasteManager,
      deprecationPolicy = deprecationPolicy,
      studioBotFlags = studioBotFlags,
      onSubmitClick = onSubmitClick,
      onAttachClick = onAttachClick,
      onAppearanceAnimationComplete = onAppearanceAnimationComplete,
      productVariant = productVariant,
      productBrandingProvider = productBrandingProvider,
      modifier = modifier.testTag("chat.timeline.content.root"),
      onChunkActionsAdded = onChunkActionsAdded,
      onChunkActionsDisposed = onChunkActionsDisposed,
      modelIssue = modelIssue,
    )
  } else {
    // Any state other than Content, whatever its subtype, shows only this indicator.
    LoadingIndicator(modifier = modifier.testTag("chat.timeline.loading"))
  }
}
