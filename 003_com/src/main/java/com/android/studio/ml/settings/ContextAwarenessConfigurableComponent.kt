/*
 * Builds a settings section where the user picks one of two radio buttons: share project context
 * with the bot, or never share it. Nested under the share option are checkboxes for applying
 * sharing to all projects, for using context from this project and for preview attachments.
 * Observable boolean properties link the controls: the radio buttons flip
 * isContextSharingAvailable, which enables or disables the nested checkboxes. Each control reads
 * from and writes to the app-wide StudioBotAppSettings or the per-project StudioBotProjectSettings
 * through bindSelected getter and setter pairs. setupUi must run before showUi or hideUi, because
 * those touch rows that setupUi assigns.
 */
package com.android.studio.ml.settings

import com.android.studio.ml.ActiveOnboardingProvider
import com.android.studio.ml.Authenticator
import com.android.studio.ml.ConfigurableContributor
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.ContextSharingMode.AlwaysShare
import com.android.studio.ml.bot.configuration.ContextSharingMode.AskPerProject
import com.android.studio.ml.bot.configuration.ContextSharingMode.NeverShare
import com.android.studio.ml.bot.configuration.ContextSharingMode.Unknown
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.StudioBotProjectSettings
import com.android.studio.ml.bot.configuration.StudioBotProjectSettingsImpl.ProjectContextSharing.OptedIn
import com.android.studio.ml.bot.configuration.StudioBotProjectSettingsImpl.ProjectContextSharing.OptedOut
import com.android.studio.ml.bot.ui.onboarding.OnboardingState.State.ONBOARDED
import com.android.tools.idea.flags.StudioFlags
import com.intellij.icons.AllIcons
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.observable.util.and
import com.intellij.openapi.observable.util.not
import com.intellij.openapi.project.Project
import com.intellij.ui.IdeUICustomization
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.ButtonsGroup
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindSelected

@Suppress("UnstableApiUsage")
class ContextAwarenessConfigurableComponent(val project: Project)
    : ConfigurableContributor.SectionConfigurableContributorComponent {
    /**
     * Both rows are lateinit and assigned only in setupUi, so calling showUi or hideUi first
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var notOnboardedWarningRow: Row
    private lateinit var settingsButtonGroup: ButtonsGroup
    private val logger = thisLogger()
    /**
     * Starts false when the stored mode is NeverShare or Unknown. Radio-button selection changes
     * it afterwards, and it gates whether the nested checkboxes are enabled.
     */
    private val isContextSharingAvailable: AtomicBooleanProperty = AtomicBooleanProperty(
        appSettings.contextSharingMode != ContextSharingMode.NeverShare
            && appSettings.contextSharingMode != Unknown,
    )

    /**
     * The onboarding state is read once, when the component is constructed, so onboardingCompleted
     * holds a snapshot rather than a live value.
     */
    private val onboardingState = project.service<ActiveOnboardingProvider>().onboardingState.value
    private val onboardingCompleted = AtomicBooleanProperty(
        onboardingState?.currentState?.value == ONBOARDED
    )
    private val isAuthorized = AtomicBooleanProperty(Authenticator.current().isAuthorized)

    /**
     * Records whether the mode was AskPerProject at construction. The share radio's setter uses it
     * to choose which of the two sharing modes to write.
     */
    private val isAskPerProject = AtomicBooleanProperty(appSettings.contextSharingMode == AskPerProject)

    private val title = SmlBundle.message("sml.studiobot.settings.codeSharing.title")
    private val collapsible = false
    /**
     * Looks up the service on every access instead of caching it in a field.
     */
    private val appSettings: StudioBotAppSettings
        get() = service<StudioBotAppSettings>()

    private val projectSettings: StudioBotProjectSettings
        get() = project.service<StudioBotProjectSettings>()

    /**
     * Shows this section only when the invoker is STUDIO_BOT_SETTINGS and the parent check also
     * allows it.
     */
    override fun isVisible(invoker: ConfigurableContributor.Invoker): Boolean {
        return super.isVisible(invoker) && invoker == ConfigurableContributor.Invoker.STUDIO_BOT_SETTINGS
    }

    override fun setupUi(builder: Panel) {
        // The warning is shown only while onboarding has not reached ONBOARDED.
        notOnboardedWarningRow = builder.row {
            text(SmlBundle.message("sml.studiobot.settings.notOnboarded.info.html"))
        }.bottomGap(BottomGap.SMALL).visibleIf(!onboardingCompleted)

        // The checkboxes are indented between the two radio buttons, so they sit visually under
        // the share option.
        settingsButtonGroup = builder.buttonsGroup {
            shareContextRadioButton(this)
            indent {
                allowContextCheckboxes(this)
            }
            neverShareRadioButton(this)
        }
    }

    /**
     * Re-binds the warning's visibility to the onboarding property rather than forcing it on,
     * whereas hideUi forces both rows hidden.
     */
    override fun showUi() {
        notOnboardedWarningRow.visibleIf(!onboardingCompleted)
        settingsButtonGroup.visible(true)
    }

    override fun hideUi() {
        notOnboardedWarningRow.visible(false)
        settingsButtonGroup.visible(false)
    }

    /**
     * The getter counts the share option as selected for either AskPerProject or AlwaysShare.
     */
    private fun shareContextRadioButton(panel: Panel) = panel.row {
        radioButton(SmlBundle.message("sml.studiobot.settings.codeSharing.simplified.allowSharing.title.html"))
            .comment(SmlBundle.message("sml.studiobot.settings.codeSharing.simplified.allowSharing.comment.html"))
            .bindSelected(
                { appSettings.contextSharingMode == AskPerProject || appSettings.contextSharingMode == AlwaysShare },
                {
                    // Nothing is written when this radio becomes unselected; the never-share
                    // radio's own setter writes NeverShare in that case.
                    if (it) {
                        // For example, if the stored mode was AskPerProject when the component was
                        // built, AskPerProject is written back; otherwise AlwaysShare is written.
                        val mode = if (isAskPerProject.get()) AskPerProject else AlwaysShare
                        appSettings.contextSharingMode = mode
                        logger.info("ContextSharingMode changed to $mode")
                    }
                },
            )
            .onChanged {
                // Enables the nested checkboxes as soon as the radio is clicked, before any apply
                // happens.
                if (it.isSelected) {
                    isContextSharingAvailable.set(true)
                }
            }
    }

    private fun allowContextCheckboxes(panel: Panel) {
        // A fresh local property per setup; it disables the project checkbox while "apply to all
        // projects" is ticked.
        val isAlwaysShareMode = AtomicBooleanProperty(appSettings.contextSharingMode == AlwaysShare)

        // Stays null until the project checkbox is built below, so the onChanged handler's
        // non-null assertions rely on it firing only after setup finishes.
        var contextFromProjectCheckbox: JBCheckBox? = null
        panel.row {
            // Holds the project checkbox's state from before "apply to all" forced it on, so that
            // unticking can restore it.
            var pendingContextFromProjectChecked = projectSettings.getProjectContextSharing() == OptedIn
            checkBox(SmlBundle.message("sml.studiobot.settings.codeSharing.simplified.allowSharing.dontAskAgain.html"))
                .bindSelected(
                    { appSettings.contextSharingMode == AlwaysShare },
                    {
                        // Ticked means AlwaysShare; unticked falls back to AskPerProject, never to
                        // NeverShare.
                        appSettings.contextSharingMode = if(it) AlwaysShare else AskPerProject
                        logger.info("ContextSharingMode changed to ${appSettings.contextSharingMode}")
                    },
                )
                .onChanged {
                    isAlwaysShareMode.set(it.isSelected)
                    // "Apply to all projects" forces the project checkbox on and remembers its previous state
                    contextFromProjectCheckbox!!.isSelected = if(!it.isSelected) {
                        pendingContextFromProjectChecked
                    } else {
                        pendingContextFromProjectChecked = contextFromProjectCheckbox!!.isSelected
                        true
                    }
                }
                .onReset {
                    // Re-reads the stored project setting on reset, discarding whatever state was
                    // remembered during editing.
                    pendingContextFromProjectChecked = projectSettings.getProjectContextSharing() == OptedIn
                }
                .enabledIf(isContextSharingAvailable)
        }

        panel.indent {
            contextFromProjectCheckbox = useContextFromThisProject(this, isAlwaysShareMode)
        }

        previewAttachmentPermission(panel)
    }

    private fun useContextFromThisProject(panel: Panel, isAlwaysShareMode: AtomicBooleanProperty): JBCheckBox {
        var checkbox: JBCheckBox? = null
        panel.row {
            // The project checkbox is disabled while always-share is active, because that mode
            // forces it on, and also whenever sharing is unavailable.
            checkbox = checkBox(SmlBundle.message("sml.studiobot.settings.codeSharing.simplified.allowSharing.dontAskAgain.useForThisProject.html", project.name))
                .bindSelected(
                    { projectSettings.getProjectContextSharing() == OptedIn },
                    {
                        // Ticked stores OptedIn and unticked stores OptedOut, so saving this
                        // checkbox always writes an explicit choice.
                        val sharing = if (it) OptedIn else OptedOut
                        projectSettings.setProjectContextSharing(sharing)
                        logger.info("ProjectContextSharing changed to $sharing")
                    },
                )
                .enabledIf(isContextSharingAvailable and isAlwaysShareMode.not()).component

            // The icon and its tooltip mark this checkbox as applying to the current project only.
            icon(AllIcons.General.ProjectConfigurable)
                .applyToComponent {
                    toolTipText =
                        IdeUICustomization.getInstance().projectMessage("configurable.current.project.tooltip", emptyArray<Any>())
                }
        }
        // The variable is assigned inside the row lambda above, which the assertion relies on
        // having run.
        return checkbox!!
    }

    private fun previewAttachmentPermission(panel: Panel) {
        panel.row {
            // The flag is read once at build time and wrapped in a property that nothing updates,
            // so visibility is fixed for this panel's lifetime.
            checkBox(SmlBundle.message("sml.studiobot.settings.previewAttachment.title"))
                .bindSelected(
                    { appSettings.isPreviewAttachmentEnabled },
                    {
                        appSettings.isPreviewAttachmentEnabled = it
                        logger.info("PreviewAttachmentEnabled changed to $it")
                    }
                )
                .enabledIf(isContextSharingAvailable)
                .visibleIf(AtomicBooleanProperty(StudioFlags.COMPOSE_PREVIEW_TRANSFORM_UI_WITH_AI.get()))
        }.bottomGap(BottomGap.MEDIUM)
    }


    private fun neverShareRadioButton(panel: Panel) = panel.row {
        radioButton(SmlBundle.message("sml.studiobot.settings.codeSharing.simplified.neverShare.title.html"))
            .comment(SmlBundle.message("sml.studiobot.settings.codeSharing.simplified.neverShare.comment.html"))
            .bindSelected(
                { appSettings.contextSharingMode == NeverShare },
                {
                    // Writes only on selection, for the same reason as the share radio's setter.
                    if (it) {
                        appSettings.contextSharingMode = NeverShare
                        logger.info("ContextSharingMode changed to NeverShare")
                    }
                },
            )
            .onChanged {
                // Selecting never-share immediately disables every nested checkbox bound to
                // isContextSharingAvailable.
                if (it.isSelected) {
                    isContextSharingAvailable.set(false)
                }
            }
    }

    override fun getTitle() = title

    override fun isCollapsible() = collapsible
    /**
     * Adds nothing beyond the parent's update.
     */
    override fun update() {
        super.update()
    }

    companion object {
        /**
         * Returns hard-coded English strings for settings search rather than SmlBundle lookups.
         */
        fun getSearchableOptions(): Collection<String> {
            return listOf(
                "Context Awareness",
                "Use all Gemini features (recommended)", "Allow project context use to get full access to all Gemini features.", "Apply to all projects", "Use context from this project",
                "Use chat only, without project context", "Don't allow project context use and get limited access to Gemini features."
            )
        }
    }
}
