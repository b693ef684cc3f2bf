/*
 * Builds the context-sharing section of the bot settings page with the IntelliJ UI DSL: a "share"
 * radio button with nested checkboxes, then a "never share" radio button. Each control is bound to
 * app-level or project-level settings, which are written when the page is applied. Observable
 * boolean properties, seeded from settings, onboarding and authentication when the component is
 * constructed, drive which controls are enabled or visible. The radio buttons' change handlers
 * flip the shared availability flag, which enables or disables every checkbox under "share".
 */
package com.android.studio.ml.settings

import com.android.studio.ml.ActiveOnboardingProvider
import com.android.studio.ml.Authenticator
import com.android.studio.ml.ConfigurableContributor
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.StudioBotProjectSettings
import com.android.studio.ml.bot.configuration.StudioBotProjectSettingsImpl.ProjectContextSharing.OptedIn
import com.android.studio.ml.bot.configuration.StudioBotProjectSettingsImpl.ProjectContextSharing.OptedOut
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.android.tools.idea.flags.StudioFlags
import com.intellij.icons.AllIcons
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.observable.util.and
import com.intellij.openapi.observable.util.not
import com.intellij.openapi.project.Project
import com.intellij.ui.IdeUICustomization
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindSelected

class ContextAwarenessConfigurableComponent(val project: Project) :
  ConfigurableContributor.SectionConfigurableContributorComponent {

  private val logger =
    Logger.getInstance(ContextAwarenessConfigurableComponent::class.java)
  /**
   * True only for modes other than NeverShare and Unknown. The radio buttons' onChanged handlers
   * update it live, so picking "never share" greys out the nested checkboxes before anything is
   * applied.
   */
  private val isContextSharingAvailable = AtomicBooleanProperty(
    service<StudioBotAppSettings>().contextSharingMode != ContextSharingMode.NeverShare &&
     service<StudioBotAppSettings>().contextSharingMode != ContextSharingMode.Unknown
  )
  /**
   * Read once at construction; nothing in this class updates onboardingCompleted or isAuthorized
   * afterwards.
   */
  private val onboardingState = project.service<ActiveOnboardingProvider>().onboardingState.value
  private val onboardingCompleted = AtomicBooleanProperty(
    onboardingState.currentState.value == OnboardingState.State.ONBOARDED
  )
  private val isAuthorized = AtomicBooleanProperty(Authenticator.current().isAuthorized())
  /**
   * A construction-time snapshot that the share radio button uses to decide which sharing mode to
   * restore. Nothing here updates it later.
   */
  private val isAskPerProject = AtomicBooleanProperty(
    service<StudioBotAppSettings>().contextSharingMode == ContextSharingMode.AskPerProject
  )

  override val title: String = SmlBundle.message("sml.studiobot.settings.codeSharing.title")

  /**
   * Never reassigned, so the section always reports itself as not collapsible.
   */
  private var collapsible = false

  override val isCollapsible: Boolean get() {
    return collapsible
  }

  override fun setupUi(builder: Panel) {
    builder.row {
      text(SmlBundle.message("sml.studiobot.settings.notOnboarded.info.html"))
    }.bottomGap(BottomGap.SMALL).visibleIf(onboardingCompleted.not())

    // Both radio buttons and everything nested under them stay disabled until the user is
    // onboarded and authorized.
    val areSettingsAvailable = onboardingCompleted.and(isAuthorized)
    builder.buttonsGroup(indent = false) {
      shareContextRadioButton(this)
      indent {
        allowContextCheckboxes(this)
      }
      neverShareRadioButton(this)
    }.enabledIf(areSettingsAvailable)
  }

  private fun shareContextRadioButton(panel: Panel): Row {
    return panel.row {
      radioButton(SmlBundle.message("sml.studiobot.settings.codeSharing.simplified.allowSharing.title.html"))
        .comment(SmlBundle.message("sml.studiobot.settings.codeSharing.simplified.allowSharing.comment.html"))
        .bindSelected(
          { service<StudioBotAppSettings>().contextSharingMode == ContextSharingMode.AskPerProject
            || service<StudioBotAppSettings>().contextSharingMode == ContextSharingMode.AlwaysShare },
          { isSelected ->
            if (isSelected) {
              // For example, if the page opened in AskPerProject mode, re-selecting "share" after
              // "never share" writes AskPerProject back rather than AlwaysShare. The setter does
              // nothing on deselection, because the other radio button's binding writes its own
              // mode.
              val mode =
                if (isAskPerProject.get()) ContextSharingMode.AskPerProject
              else ContextSharingMode.AlwaysShare
              service<StudioBotAppSettings>().contextSharingMode = mode
              logger.info(
                "ContextSharingMode changed to $mode"
              )
            }
          }
        )
        .onChanged { if (it.isSelected) isContextSharingAvailable.set(true) }
    }
  }

  private fun allowContextCheckboxes(panel: Panel) {
    // Local to this group; it disables the per-project checkbox while "don't ask again" is ticked.
    val isAlwaysShareMode = AtomicBooleanProperty(
      service<StudioBotAppSettings>().contextSharingMode == ContextSharingMode.AlwaysShare
    )
    // Assigned only after the row below is built. The onChanged handler dereferences it with !!,
    // which relies on user edits happening only after setupUi has finished.
    var contextFromProjectCheckbox: JBCheckBox? = null
    panel.row {
      // Holds the user's own choice for the project checkbox while "don't ask again" forces that
      // checkbox on.
      var pendingContextFromProjectChecked = project.service<StudioBotProjectSettings>()
        .getProjectContextSharing() == OptedIn
      checkBox(SmlBundle.message("sml.studiobot.settings.codeSharing.simplified.allowSharing.dontAskAgain.html"))
      .bindSelected(
          {  service<StudioBotAppSettings>().contextSharingMode == ContextSharingMode.AlwaysShare },
          { isSelected ->
            service<StudioBotAppSettings>().contextSharingMode =
            if (isSelected) ContextSharingMode.AlwaysShare
            else ContextSharingMode.AskPerProject
            logger.info(
              "ContextSharingMode changed to ${service<StudioBotAppSettings>().contextSharingMode}"
            )
          }
        )
        .onChanged { dontAskAgainCheckbox ->
          isAlwaysShareMode.set(dontAskAgainCheckbox.isSelected)

          // While "don't ask again" is on, the project checkbox is forced on and its previous state is kept aside
          contextFromProjectCheckbox!!.isSelected =
            if (!dontAskAgainCheckbox.isSelected) pendingContextFromProjectChecked else {
              // Trace: the project box is unticked, so ticking "don't ask again" stores false here
              // and shows the box ticked. Unticking restores false. If the page is applied while
              // it is forced on, its binding stores OptedIn for this project.
              pendingContextFromProjectChecked = contextFromProjectCheckbox!!.isSelected
              true
            }
        }
        .onReset {
          // Reloads the saved project choice when the page is reset, so a restore after reset
          // reflects the saved settings rather than the discarded edits.
          pendingContextFromProjectChecked = project.service<StudioBotProjectSettings>()
            .getProjectContextSharing() == OptedIn
        }
        .enabledIf(isContextSharingAvailable)
    }
    panel.indent {
      contextFromProjectCheckbox = useContextFromThisProject(this, isAlwaysShareMode)
    }

    previewAttachmentPermission(panel)
  }

  private fun useContextFromThisProject(
    panel: Panel,
    isAlwaysShareMode: AtomicBooleanProperty
  ): JBCheckBox {
    // The row lambda cannot return the checkbox, so it is captured here. The lambda runs while the
    // row is built, which is why the final !! succeeds.
    var checkbox: JBCheckBox? = null
    panel.row {
      checkbox = checkBox(
        SmlBundle.message(
          "sml.studiobot.settings.codeSharing.simplified.allowSharing.dontAskAgain.useForThisProject.html",
          project.name
        )
      )
        .bindSelected(
          { project.service<StudioBotProjectSettings>().getProjectContextSharing() == OptedIn },
          { isSelected ->
            val sharing =
              if (isSelected) OptedIn
            else OptedOut
            project.service<StudioBotProjectSettings>().setProjectContextSharing(sharing)
            logger.info("ProjectContextSharing changed to $sharing")
          }
        )
        .enabledIf(isContextSharingAvailable.and(isAlwaysShareMode.not()))
        .component

      // The icon's tooltip marks the checkbox next to it as a per-project setting rather than an
      // app-wide one.
      icon(AllIcons.General.ProjectConfigurable)
        .applyToComponent {
          toolTipText = IdeUICustomization.getInstance().projectMessage("configurable.current.project.tooltip", emptyArray<Any>())
        }
    }
    return checkbox!!
  }

  private fun previewAttachmentPermission(panel: Panel) {
    panel.row {
      checkBox(SmlBundle.message("sml.studiobot.settings.previewAttachment.title"))
        .bindSelected(
          { service<StudioBotAppSettings>().isPreviewAttachmentEnabled },
          {
            service<StudioBotAppSettings>().isPreviewAttachmentEnabled = it
            logger.info("PreviewAttachmentEnabled changed to $it")
          }
        )
        .enabledIf(isContextSharingAvailable)
        .visibleIf(AtomicBooleanProperty(StudioFlags.COMPOSE_PREVIEW_TRANSFORM_UI_WITH_AI.get()))
    }.bottomGap(BottomGap.MEDIUM)
  }

  private fun neverShareRadioButton(panel: Panel): Row {
    return panel.row {
      radioButton(SmlBundle.message("sml.studiobot.settings.codeSharing.simplified.neverShare.title.html"))
        .comment(SmlBundle.message("sml.studiobot.settings.codeSharing.simplified.neverShare.comment.html"))
        .bindSelected(
          { service<StudioBotAppSettings>().contextSharingMode == ContextSharingMode.NeverShare },
          { isSelected ->
            if (isSelected) {
              service<StudioBotAppSettings>().contextSharingMode = ContextSharingMode.NeverShare
              logger.info(
                "ContextSharingMode changed to NeverShare"
              )
            }
          }
        )
        .onChanged { if (it.isSelected) isContextSharingAvailable.set(false) }
    }
  }
}
