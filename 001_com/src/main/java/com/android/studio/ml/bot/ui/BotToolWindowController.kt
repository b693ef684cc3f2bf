package com.android.studio.ml.bot.ui

import com.android.studio.ml.ActiveOnboardingProvider
import com.android.studio.ml.ConfigurationEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.bot.OptimizingQueryAttachmentPreparer
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.android.studio.ml.bot.ui.onboarding.SwingOnboardingController
import com.android.studio.ml.bot.ui.onboarding.SwingOnboardingPageScaffold
import com.android.studio.ml.bot.ui.timeline.BotTimelineController
import com.android.studio.ml.deprecation.GeminiApiStatusProvider
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

@Suppress("UnstableApiUsage")

class BotToolWindowController(
    private val project: Project,
    private val scope: CoroutineScope,
    private val disposable: Disposable,
    private val settings: StudioBotAppSettings,
    private val activeOnboardingProvider: ActiveOnboardingProvider,
) {
    private val logger = Logger.getInstance(BotToolWindowController::class.java)

    private val _currentDestination = MutableStateFlow<NavDestination>(NavDestination.Initializing)

    init {
        _currentDestination
            .onEach { logger.info("Bot toolwindow destination changed: ${it::class.java.simpleName}") }
            .launchIn(scope)
    }

    /**
     * The view watches the same flow, so it starts on Initializing until the first computed screen
     * arrives.
     */
    val view: JComponent = StudioBotToolWindowView(
        scope = scope,
        disposable = disposable,
        navDestinationFlow = _currentDestination,
    )

    val currentDestination
        get() = _currentDestination.value

    init {
        // flatMapLatest drops the states of an earlier onboarding state holder once a new one
        // arrives. distinctUntilChanged stops a repeated state from rebuilding the current
        // destination.
        activeOnboardingProvider.onboardingState.flatMapLatest { it.currentState }
            .map { computeDestinationFrom(it) }
            .distinctUntilChanged()
            .onEach { updateDestination(it) }
            .flowOn(Dispatchers.Default)
            .launchIn(scope)

        // On teardown, the destination that is current at that moment gets its onNavigateAway.
        Disposer.register(disposable) {
            disposePreviousDestination(currentDestination)
        }
    }

    internal fun computeDestinationFrom(
        currentOnboardingState: OnboardingState.State,
    ): NavDestination.Screen {
        logger.trace("Computing desired destination. modelState: $currentOnboardingState")
        // Any state not listed maps to Ignore. updateDestination raises an error if it is handed
        // Ignore.
        val screen = when (currentOnboardingState) {
            OnboardingState.State.INITIALIZING -> NavDestination.Screen.Initializing
            OnboardingState.State.ONBOARDING -> NavDestination.Screen.Onboarding
            OnboardingState.State.ONBOARDED -> NavDestination.Screen.Timeline
            else -> NavDestination.Screen.Ignore
        }
        logger.debug("The new destination screen is: ${screen.name}")
        return screen
    }

    private suspend fun updateDestination(newDestination: NavDestination.Screen) {
        // Reading the previous destination, emitting the new one and disposing the old one all
        // happen on the EDT, one after another.
        withContext(Dispatchers.EDT) {
            val previousDestination = currentDestination
            logger.info("Destination changed. ${previousDestination::class.java.simpleName} -> $newDestination")

            // The query is cleared only when leaving the timeline for another screen, not when
            // staying on it.
            if (previousDestination is NavDestination.BotTimeline && newDestination != NavDestination.Screen.Timeline) {
                logger.debug("Clearing query bar as we're navigating away from the timeline")
                previousDestination.controller.clearQuery()
            }

            // The new destination is published before the old one's onNavigateAway runs, so the
            // view has already moved away from it.
            _currentDestination.emit(
                when (newDestination) {
                    NavDestination.Screen.Initializing -> NavDestination.Initializing
                    NavDestination.Screen.Login ->
                        error("The LogIn destination is not supported in the Swing implementation")
                    // distinctUntilChanged means this event is logged once for each transition
                    // into onboarding.
                    NavDestination.Screen.Onboarding -> createOnboardingDestination().also {
                        MetricsReporter.getInstance().logConfigurationEvent(ConfigurationEvent(onboardingAttempt = true))
                    }
                    NavDestination.Screen.Timeline -> createTimelineDestination()
                    NavDestination.Screen.Ignore -> error("The Ignore destination should never be emitted")
                    NavDestination.Screen.Unsupported -> NavDestination.Unsupported(
                        GeminiApiStatusProvider.getInstance().getCurrentDeprecationPolicy()
                    )
                },
            )

            disposePreviousDestination(previousDestination)
        }
    }

    private fun createOnboardingDestination(): NavDestination.Onboarding {
        val controller = SwingOnboardingController(
            provider = activeOnboardingProvider.onboardingProvider.value,
            project = project,
            scaffold = SwingOnboardingPageScaffold(),
            computeDispatcher = Dispatchers.Default,
            uiDispatcher = Dispatchers.EDT,
        )
        return NavDestination.Onboarding(controller = controller)
    }

    private fun createTimelineDestination(): NavDestination.BotTimeline {
        val childScope =
            CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName("Sml.Timeline"))
        val controller = BotTimelineController(
            project = project,
            parentDisposable = disposable,
            scope = childScope,
            settings = settings,
            queryAttachmentPreparer = OptimizingQueryAttachmentPreparer(),
        )

        return NavDestination.BotTimeline(controller)
    }

    /**
     * Disposes the resources of the previous destination.
     */
    private fun disposePreviousDestination(previousDestination: NavDestination) {
        logger.debug("Disposing destination: ${previousDestination.screen}")
        // This when is exhaustive, so a new NavDestination subtype must be handled here.
        when (previousDestination) {
            is NavDestination.BotTimeline -> {
                previousDestination.controller.onNavigateAway()
            }

            is NavDestination.Onboarding -> {
                previousDestination.controller.onNavigateAway()
            }

            NavDestination.Initializing,
            is NavDestination.Unsupported,
                -> { // no-op
            }
        }
    }
}
