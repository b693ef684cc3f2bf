/*
 * Builds the settings form for a remote model provider and keeps it in two-way sync with the
 * ProviderDetails returned by getCurrentProvider. update() copies the selected provider's
 * description, URL, API key and header into observable properties bound to the text fields, and
 * afterChange listeners write the user's edits back into the provider's RemoteProviderData.
 * Editing the description can fill in a known endpoint URL. Changing the URL clears the cached
 * model list and switches the suffix label shown after the field. Pressing Enter in any field asks
 * the model table panel to fetch models when a URL is entered, and validation failures move focus
 * to the matching field.
 */
package com.android.studio.ml.backends.settings

import com.android.studio.ml.backends.RemoteProviderBundle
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
import com.intellij.openapi.observable.util.and
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.ui.EditorNotificationPanel
import com.intellij.ui.InlineBanner
import com.intellij.ui.components.JBPasswordField
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindText

import java.awt.BorderLayout
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent

import javax.swing.JPanel
import javax.swing.SwingUtilities

/**
 * getCurrentProvider is called on every event rather than captured once, so each edit lands on
 * whichever provider is selected at that moment; refreshParentUi runs after a description change,
 * and fetchModels is only handed on to the model table.
 */
class RemoteModelProviderInfoPanel(
  supportedProviderType: ProviderType,
  private val getCurrentProvider: () -> ProviderDetails?,
  private val refreshParentUi: () -> Unit,
  private val fetchModels:  suspend (ProviderDetails) -> Result<List<ModelDetails>>
  ) : ModelProviderInfoConfiguration(supportedProviderType) {

  internal val descriptionField  = JBTextField()

  internal val urlField  = JBTextField()
  internal val apiKeyField = JBPasswordField()
  internal val apiKeyHeader = JBTextField()

  /**
   * Gates every row built in setupUi and is shared with the model table, so the whole form hides
   * at once.
   */
  internal val isProviderSettingVisible = AtomicBooleanProperty(false)

  /**
   * True whenever the URL text is non-blank, even with no provider selected; the model table reads
   * it through the shared reference.
   */
  internal val isUrlSet = AtomicBooleanProperty(false)


  internal val isApiKeyHeaderVisible = AtomicBooleanProperty(false)

  private val descriptionProperty = AtomicProperty("")

  private val urlProperty = AtomicProperty("")
  /**
   * Path shown after the URL field, switched to "/v1/models" by the URL listener.
   */
  internal val urlSuffixLabelProperty = AtomicProperty("/models")

  private val apiKeyProperty = AtomicProperty("")

  private val apiKeyHeaderProperty = AtomicProperty("")

  /**
   * modelInformationTablePanel is declared below, but it is only read when a key is pressed, after
   * construction has finished.
   */
  private val enterKeyListener = object : KeyAdapter() {
    override fun keyPressed(e: KeyEvent) {
      if (e.keyCode == KeyEvent.VK_ENTER) {
        if(urlProperty.get().isNotBlank()) {
          modelInformationTablePanel.fetchLatestModels(getCurrentProvider)
        }
        // Enter is consumed even when the URL is blank and no fetch starts, so it is not handled
        // any further.
        e.consume()
      }
    }
  }

  /**
   * Receives the same visibility and URL flags as this panel, so its state follows edits made
   * here.
   */
  internal val modelInformationTablePanel: ModelInformationTablePanel = ModelInformationTablePanel(
    isProviderSettingVisible, isUrlSet, fetchModels)

  init {
    descriptionField.addKeyListener(enterKeyListener)
    urlField.addKeyListener(enterKeyListener)
    apiKeyField.addKeyListener(enterKeyListener)
    apiKeyHeader.addKeyListener(enterKeyListener)

    // The inequality check makes this a no-op when update() pushes back the provider's own
    // description. Example: typing "openai" while the stored URL is empty sets urlProperty to
    // OPENAI_URL, which in turn fires the URL listener below.
    descriptionProperty.afterChange {
      getCurrentProvider()?.let { providerDetails ->
        if(providerDetails.description != it) {
          providerDetails.description = it
          val urlInMemory = (providerDetails.providerData as? ProviderData.RemoteProviderData)?.url
          prefetchUrl(urlInMemory)
          refreshParentUi()
        }
      }
    }

    urlProperty.afterChange {
      if (it.contains("api.anthropic.com", ignoreCase = true)) {
        urlSuffixLabelProperty.set("/v1/models")
      }
      else {
        urlSuffixLabelProperty.set("/models")
      }
      getCurrentProvider()?.let { providerDetails ->
        (providerDetails.providerData as? ProviderData.RemoteProviderData)?.let { remoteData ->
          if(remoteData.url != it) {
            // Models fetched for the old endpoint are dropped before the new URL is stored, and
            // the table is redrawn empty.
            providerDetails.modelList.clear()
            modelInformationTablePanel.updateUi(providerDetails)

            remoteData.url = it
            if (providerDetails.providerType == ProviderType.REMOTE) {
              modifyApiKeyHeaderVisibility(it)
            }
          }
        }
      }
      isUrlSet.set(it.isNotBlank())
    }
    // Unlike the URL, a key change is written through without an equality check and keeps the
    // cached models.
    apiKeyProperty.afterChange {
      getCurrentProvider()?.let { providerDetails ->
        (providerDetails.providerData as? ProviderData.RemoteProviderData)?.let { remoteData ->
          remoteData.apiKey = it
        }
      }
    }
    apiKeyHeaderProperty.afterChange {
      getCurrentProvider()?.let { providerDetails ->
        (providerDetails.providerData as? ProviderData.RemoteProviderData)?.let { remoteData ->
          remoteData.apiKeyHeader = it
        }
      }
    }
  }

  /**
   * Each row is hidden unless the selected provider is REMOTE; the header row also needs
   * isApiKeyHeaderVisible, and the model table rows are appended last.
   */
  override fun setupUi(builder: Panel) {
    builder
      .row { cell(JPanel(BorderLayout(15,0)).apply {
        add(InlineBanner(RemoteProviderBundle.message("remote.studiobot.settings.warning"), EditorNotificationPanel.Status.Warning)
          .showCloseButton(false)
          .addAction(RemoteProviderBundle.message("remote.studiobot.settings.warning.link")) { BrowserUtil.browse("https://developer.android.com/r/studio-ui/gemini/remote-models") })
      }) }
      .bottomGap(BottomGap.SMALL)
      .visibleIf(isProviderSettingVisible)

    builder.row{comment(RemoteProviderBundle.message("remote.studiobot.settings.warning.note"))}.bottomGap(BottomGap.SMALL)
      .visibleIf(isProviderSettingVisible)

    builder
      .row(RemoteProviderBundle.message("remote.studiobot.settings.description.title")) {
        cell(descriptionField).focused().align(Align.FILL).bindText(descriptionProperty)
      }
      .visibleIf(isProviderSettingVisible)
    builder
      .row(RemoteProviderBundle.message("remote.studiobot.settings.url.title")) {
        cell(urlField).align(Align.FILL).resizableColumn().bindText(urlProperty)
        // The literal is only the starting text, since bindText makes the label follow
        // urlSuffixLabelProperty afterwards.
        label("/models").bindText(urlSuffixLabelProperty).align(AlignX.RIGHT)
      }
      .visibleIf(isProviderSettingVisible)

    builder
      .row(RemoteProviderBundle.message("remote.studiobot.settings.apikey.title")) {
        cell(apiKeyField).align(Align.FILL).bindText(apiKeyProperty)
      }
      .visibleIf(isProviderSettingVisible)
    builder
      .row(RemoteProviderBundle.message("remote.studiobot.settings.apikeyheader.title")) {
        cell(apiKeyHeader).align(Align.FILL).bindText(apiKeyHeaderProperty)
      }
      .visibleIf(isProviderSettingVisible.and(isApiKeyHeaderVisible))

    modelInformationTablePanel.setupUi(builder, getCurrentProvider)
  }

  override fun update() {
    val providerDetails = getCurrentProvider()
    // Set before the type check, so the rows also hide for providers this panel does not handle,
    // and while no provider is selected.
    isProviderSettingVisible.set(providerDetails?.providerType == ProviderType.REMOTE)

    if (providerDetails == null || !canHandleProviderType(providerDetails.providerType)) return
    // Setting these properties fires their listeners, but the stored values already match, so the
    // description and URL listeners skip their write-back and model clearing.
    descriptionProperty.set(providerDetails.description)
    val remoteData = providerDetails.providerData  as? ProviderData.RemoteProviderData
    // A provider without RemoteProviderData shows empty fields.
    urlProperty.set(remoteData?.url ?: "")
    apiKeyProperty.set(remoteData?.apiKey ?: "")
    apiKeyHeaderProperty.set(remoteData?.apiKeyHeader ?: "")

    modifyApiKeyHeaderVisibility(remoteData?.url)

    modelInformationTablePanel.updateUi(providerDetails)
  }

  /**
   * invokeLater defers focus until pending Swing events have run; selectAll lets typing replace
   * the existing name.
   */
  override fun requestFocusOnProviderName() {
    val providerDetails = getCurrentProvider() ?: return
    if (!canHandleProviderType(providerDetails.providerType)) return

    SwingUtilities.invokeLater{
      IdeFocusManager.getGlobalInstance().requestFocus(descriptionField, true)
      descriptionField.selectAll()
    }
  }

  /**
   * Name errors focus the description field and URL errors focus the URL field; any other error
   * leaves focus unchanged.
   */
  override fun requestFocusOnErrorField(validationDetails: ValidationDetails) {
    val providerDetails = getCurrentProvider() ?: return
    if (!canHandleProviderType(providerDetails.providerType)) return

    when(validationDetails.validationError) {
      ValidationError.DuplicateProviderName, ValidationError.EmptyProviderName -> {
        focusToDescriptionField()
      }
      RemoteValidationError.EmptyProviderUrl, RemoteValidationError.InvalidUrl -> focusToUrlField()
      else -> {}
    }
  }

  private fun focusToDescriptionField() {
    IdeFocusManager.getGlobalInstance().requestFocus(descriptionField, true)
  }

  private fun focusToUrlField() {
    IdeFocusManager.getGlobalInstance().requestFocus(urlField, true)
  }


  // Fills in a known endpoint for the entered provider name when no URL is stored yet.
  private fun prefetchUrl(currentUrlInMemory: String?) {
    // Names are matched case-insensitively, for example "claude" or "SONNET" selects
    // ANTHROPIC_URL. A URL already stored on the provider is never overwritten, and an unmatched
    // name with no stored URL sets the field blank.
    var urlToSet =""
      val enteredName = descriptionProperty.get()

      if(enteredName.equals("Anthropic", ignoreCase = true) ||
      enteredName.equals("Claude", ignoreCase = true) ||
      enteredName.equals("Sonnet",ignoreCase = true)){
        urlToSet = ANTHROPIC_URL
      } else if (enteredName.equals("Open AI",ignoreCase = true) ||
        enteredName.equals("OpenAI",ignoreCase = true)) {
        urlToSet = OPENAI_URL
      } else if (enteredName.equals("Open Router",ignoreCase = true) ||
        enteredName.equals("OpenRouter",ignoreCase = true)) {
        urlToSet = OPENROUTER_URL
      }

      if(currentUrlInMemory.isNullOrEmpty()) {
        urlProperty.set(urlToSet)
    }
  }

  /**
   * Visibility of the header row, which setupUi combines with isProviderSettingVisible.
   */
  private fun modifyApiKeyHeaderVisibility(url: String?) {
    val urlsSupportingApiKeyHeader = setOf<String?>()

    if(urlsSupportingApiKeyHeader.contains(url)) {
      isApiKeyHeaderVisible.set(true)
    } else {
      isApiKeyHeaderVisible.set(false)
    }
  }
  /**
   * Endpoints that prefetchUrl fills in from the entered provider name.
   */
  private companion object {
    const val OPENROUTER_URL = "https://openrouter.ai/api/v1"
    const val OPENAI_URL = "https://api.openai.com/v1"
    const val ANTHROPIC_URL = "https://api.anthropic.com"
  }

}
