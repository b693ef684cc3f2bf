/*
 * Builds and drives the settings panel for a locally hosted model provider: a description field, a
 * port field shown after a localhost prefix, and a model table. Each text field is bound to an
 * observable property. Listeners on those properties write edits back into the provider returned
 * by getCurrentProvider, and update() pushes that provider's stored values into the properties.
 * Pressing Enter in either field asks the table panel to fetch models. A port change clears the
 * cached model list, and a description change can fill in a default port when none is stored.
 */
package com.android.studio.ml.backends.local.settings

import com.android.studio.ml.backends.local.LocalProviderBundle
import com.android.studio.ml.templates.modelproviders.data.ModelDetails
import com.android.studio.ml.templates.modelproviders.data.ProviderData
import com.android.studio.ml.templates.modelproviders.data.ProviderDetails
import com.android.studio.ml.templates.modelproviders.data.ProviderType
import com.android.studio.ml.templates.modelproviders.data.ValidationDetails
import com.android.studio.ml.templates.modelproviders.data.ValidationError
import com.android.studio.ml.templates.modelproviders.providerinfo.ModelInformationTablePanel
import com.android.studio.ml.templates.modelproviders.providerinfo.ModelProviderInfoConfiguration
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.ui.EditorNotificationPanel
import com.intellij.ui.InlineBanner
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.bindText
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.text.AbstractDocument

/**
 * supportedProviderType feeds canHandleProviderType, which gates update and the focus requests;
 * fetchModels is passed straight to the table panel.
 */
class LocalModelProviderInfoPanel(
  supportedProviderType: ProviderType,
  private val getCurrentProvider: () -> ProviderDetails?,
  private val refreshParentUi: () -> Unit,
  private val fetchModels: suspend (ProviderDetails) -> Result<List<ModelDetails>>
) : ModelProviderInfoConfiguration(supportedProviderType) {

  private val descriptionProperty = AtomicProperty("")
  internal val descriptionField = JBTextField()

  private val portProperty = AtomicProperty("")
  /**
   * The filter is installed only when the field's document is an AbstractDocument; otherwise input
   * goes through unfiltered.
   */
  internal val portEditor = JBTextField().apply {
    ((this.document) as? AbstractDocument)?.documentFilter = DigitDocumentFilter()
  }

  // Controls the visibility of the local provider settings rows.
  internal val isProviderSettingVisible = AtomicBooleanProperty(false)

  /**
   * Shared with the table panel and true whenever the port text is non-blank, whether or not a
   * provider is selected.
   */
  internal val isPortSet = AtomicBooleanProperty(false)

  /**
   * Shared by both text fields. It reads portProperty rather than the field, which bindText keeps
   * in step. Enter is consumed even when the port is blank and nothing is fetched.
   */
  private val enterKeyListener = object : KeyAdapter() {
    override fun keyPressed(e: KeyEvent) {
      if (e.keyCode == KeyEvent.VK_ENTER) {
        val port = portProperty.get()
        if (port.isNotBlank()) modelInformationTablePanel.fetchLatestModels(getCurrentProvider)
        e.consume()
      }
    }
  }

  internal val modelInformationTablePanel = ModelInformationTablePanel(
    isProviderSettingVisible, isPortSet,
    fetchModels
  )

  init {
    // Update the current provider when the values change.
    descriptionField.addKeyListener(enterKeyListener)
    portEditor.addKeyListener(enterKeyListener)

    // Fires on every bound edit, including update() pushing stored values. In that case the new
    // text equals the stored description, so no write, default port or parent refresh happens.
    descriptionProperty.afterChange {
      getCurrentProvider()?.let { details ->
        if (details.description != it) {
          details.description = it
          // A default port set here goes through portProperty, so its listener below also runs and
          // clears the model list.
          prefetchPortNumber((details.providerData as? ProviderData.LocalProviderData)?.port)
          refreshParentUi.invoke()
        }
      }
    }

    portProperty.afterChange {
      getCurrentProvider()?.let { details ->
        (details.providerData as? ProviderData.LocalProviderData)?.let { localProviderData ->
          if (localProviderData.port != it) {
            // If the port changes, refresh the model list.
            details.modelList.clear()
            // The list is cleared and the table redrawn before the new port is stored, so models
            // fetched for the old port are not shown against the new one.
            modelInformationTablePanel.updateUi(details)
            localProviderData.port = it
          }
        }
      }
      // Runs outside the provider checks, so the flag follows the text even with no provider or a
      // non-local one.
      isPortSet.set(it.isNotBlank())
    }
  }

  override fun setupUi(builder: Panel) {
    with(builder) {
      row {
        val banner = InlineBanner(
          LocalProviderBundle.message("local.studiobot.settings.warning"),
          EditorNotificationPanel.Status.Warning
        )
          .showCloseButton(false)
          .addAction(LocalProviderBundle.message("local.studiobot.settings.warning.link")) {
            // Opens the help page in the system browser from the banner's action link.
            BrowserUtil.browse("https://developer.android.com/studio/gemini/use-a-local-llm")
          }
        val panel = JPanel(BorderLayout(15, 0)).apply {
          add(banner)
        }
        cell(panel)
      }.bottomGap(BottomGap.SMALL).visibleIf(isProviderSettingVisible)
      row {
          comment(LocalProviderBundle.message("local.studiobot.settings.warning.note"))
        }
        .bottomGap(BottomGap.SMALL)
        .visibleIf(isProviderSettingVisible)
      row(LocalProviderBundle.message("local.studiobot.settings.description.title")) {
          cell(descriptionField)
            .focused()
            .align(Align.FILL)
            .bindText(descriptionProperty)
        }
        .visibleIf(isProviderSettingVisible)
      row(LocalProviderBundle.message("local.studiobot.settings.port.title")) {
          label("http://localhost:")
          // bindText carries typed text into portProperty. The minimum size is 80 pixels wide with
          // zero minimum height.
          cell(portEditor)
            .bindText(portProperty)
            .component
            .minimumSize = Dimension(80, 0)
        }
        .visibleIf(isProviderSettingVisible)

      // delegate to the model information table
      modelInformationTablePanel.setupUi(this, getCurrentProvider)
    }
  }

  override fun update() {
    // update the UI items
    val currentProvider = getCurrentProvider()
    // Visibility is set before the type check, so the local rows are hidden for every other
    // provider type, and while no provider is selected.
    isProviderSettingVisible.set(currentProvider?.providerType == ProviderType.LOCAL)
    if (currentProvider == null || !canHandleProviderType(currentProvider.providerType)) return

    // Update the UI fields with the values from the current provider.
    descriptionProperty.set(currentProvider.description)
    val currentProviderData = currentProvider.providerData as? ProviderData.LocalProviderData
    // Provider data that is not local shows an empty port.
    portProperty.set(currentProviderData?.port ?: "")

    // Refresh the model table for the current provider.
    modelInformationTablePanel.updateUi(currentProvider)
  }

  override fun requestFocusOnProviderName() {
    // Ensuring provider is available
    val currentProvider = getCurrentProvider() ?: return
    if (!canHandleProviderType(currentProvider.providerType)) return
    // Deferred to the Swing event queue, so focusing and selecting all text run after the current
    // event has been handled.
    SwingUtilities.invokeLater {
      IdeFocusManager.getGlobalInstance().requestFocus(
        descriptionField,
        true
      )
      descriptionField.selectAll()
    }
  }

  override fun requestFocusOnErrorField(validationDetails: ValidationDetails) {
    // Ensuring provider is available
    val currentProvider = getCurrentProvider() ?: return
    if (!canHandleProviderType(currentProvider.providerType)) return
    // Name errors move focus to the description field and port errors to the port field. Any other
    // error leaves focus unchanged.
    when (validationDetails.validationError) {
      ValidationError.EmptyProviderName, ValidationError.DuplicateProviderName -> {
        focusToDescriptionField()
      }

      LocalValidationError.EmptyProviderPort,
        LocalValidationError.InvalidPort,
        LocalValidationError.DuplicateProviderPort -> {
        focusToPortField()
      }

      else -> {}
    }
  }

  /** Move focus to description Field. */
  private fun focusToDescriptionField() {
    IdeFocusManager.getGlobalInstance().requestFocus(descriptionField, true)
  }

  /** Move focus to port Field. */
  private fun focusToPortField() {
    IdeFocusManager.getGlobalInstance().requestFocus(portEditor, true)
  }

  /** Set the port to the default number of a known provider when no port is stored. */
  private fun prefetchPortNumber(currentPortNumberInMemory: String?) {
    var portNumberToSet = ""
    // Matching ignores letter case. A description equal to the first known name gives 11434, and
    // either spelling of the second name gives 1234. Any other text leaves an empty string.
    if (descriptionProperty.get().equals("Ollama", true)) portNumberToSet = "11434"
    else if (descriptionProperty.get().equals("LM Studio", true)
      || descriptionProperty.get().equals("LMStudio", true)) portNumberToSet = "1234"

    // A non-empty stored port is never overwritten. With no stored port and an unknown
    // description, the port is set to an empty string.
    if (currentPortNumberInMemory.isNullOrEmpty()) portProperty.set(portNumberToSet)
  }
}
