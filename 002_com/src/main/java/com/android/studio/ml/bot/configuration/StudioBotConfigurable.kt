/*
 * Builds the settings page from contributed components and keeps an editable copy of the model
 * provider list apart from the saved one. createComponent collects the components and lays them
 * out. reset loads the saved providers into the copy and refreshes the list and every component.
 * isModified compares the copy with the saved state. apply validates and throws on the first
 * error. It saves only a changed list, and it may then switch the active model provider.
 * disposeUIResources cancels the page's coroutines and drops its components, so a later
 * createComponent starts clean.
 */
package com.android.studio.ml.bot.configuration

import com.android.studio.ml.ActiveModelProviderImpl
import com.android.studio.ml.ActiveProductVariantProvider
import com.android.studio.ml.Authenticator
import com.android.studio.ml.ConfigurableContributor
import com.android.studio.ml.ConfigurableContributor.SectionConfigurableContributorComponent
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.backends.local.LocalModelProvider
import com.android.studio.ml.backends.local.ModelsApi
import com.android.studio.ml.backends.local.localClient
import com.android.studio.ml.backends.local.remoteClient
import com.android.studio.ml.backends.local.openai.OpenAIModelsImpl
import com.android.studio.ml.backends.local.settings.LocalModelProviderInfoPanel
import com.android.studio.ml.backends.local.settings.LocalValidationError
import com.android.studio.ml.backends.settings.RemoteModelProviderInfoPanel
import com.android.studio.ml.backends.settings.RemoteValidationError
import com.android.studio.ml.backends.settings.getUrlWithScheme
import com.android.studio.ml.settings.ContextAwarenessConfigurableComponent
import com.android.studio.ml.templates.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.templates.modelproviders.data.ModelDetails
import com.android.studio.ml.templates.modelproviders.data.ProviderData
import com.android.studio.ml.templates.modelproviders.data.ProviderDetails
import com.android.studio.ml.templates.modelproviders.data.ProviderType
import com.android.studio.ml.templates.modelproviders.data.ValidationDetails
import com.android.studio.ml.templates.modelproviders.data.ValidationError
import com.android.studio.ml.templates.modelproviders.providerinfo.ModelProviderInfoConfiguration
import com.intellij.openapi.application.EDT
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.Disposer
import com.intellij.ui.TitledSeparator
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.panel
import java.awt.Dimension
import java.net.URI
import javax.swing.DefaultListCellRenderer
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * The assistant's settings page: the sections the active model provider contributes, context
 * sharing, and the model provider list with the settings of the selected provider.
 */
class StudioBotConfigurable(private val project: Project) : Configurable {
  /**
   * Set by createComponent and cleared on dispose. While it is null, isModified, apply and reset
   * skip the panel's own bound fields.
   */
  private var panel: DialogPanel? = null
  private var uiDisposable = Disposer.newDisposable()
  /**
   * Runs on the EDT. SupervisorJob keeps one failing child from cancelling the others.
   */
  private val uiScope = CoroutineScope(SupervisorJob() + Dispatchers.EDT)
  /**
   * Filled in this order: contributed sections, context sharing, then the local and remote
   * provider panels. The provider panels are laid out apart from the rest.
   */
  private val components = mutableListOf<ConfigurableContributor.ConfigurableContributorComponent>()
  /**
   * The working copy the page edits. apply saves it, and reset replaces it with the saved list.
   */
  private var providers = mutableListOf<ProviderDetails>()
  private val providerList = JList(DefaultListModel<ProviderDetails>()).apply {
    cellRenderer = object : DefaultListCellRenderer() {
      // An empty description is shown as a space, so a new provider that has no name yet still has
      // a visible row.
      override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, selected: Boolean, focused: Boolean) =
        super.getListCellRendererComponent(list, (value as ProviderDetails).description.ifEmpty { " " }, index, selected, focused)
    }
    // Each provider panel reads the selection through its supplier, so every panel is told to
    // update when the selection changes.
    addListSelectionListener { providerPanels().forEach { it.update() } }
  }

  override fun getDisplayName() = "Gemini"

  override fun createComponent(): DialogPanel {
    // Suppliers are read at call time, so the provider panels always see the current selection and
    // can ask the list to repaint.
    val current = { providerList.selectedValue }
    val refresh = { providerList.repaint() }
    components += ConfigurableContributor.contributors.flatMap { it.getContributionComponents(project) }
    components += ContextAwarenessConfigurableComponent(project)
    components += LocalModelProviderInfoPanel(ProviderType.LOCAL, current, refresh, ::fetchLocalModels)
    components += RemoteModelProviderInfoPanel(ProviderType.REMOTE, current, refresh, ::fetchRemoteModels)
    return panel {
      row { cell(accountPanel()) }
      for (c in components) {
        // Provider panels go below the provider list instead.
        if (c is ModelProviderInfoConfiguration) continue
        // Components that are not sections add their rows straight into the page. A section shows
        // only when it is visible, under its title and indented.
        if (c !is SectionConfigurableContributorComponent) c.setupUi(this)
        else if (c.isVisible) {
          row { cell(TitledSeparator(c.title)).resizableColumn() }
          indent { c.setupUi(this) }
        }
      }
      row { cell(TitledSeparator("Model providers")).resizableColumn() }
      row {
        cell(JBScrollPane(providerList).apply { preferredSize = Dimension(200, 100) })
        cell(JButton("Add local provider").apply { addActionListener { add(ProviderType.LOCAL, ProviderData.LocalProviderData()) } })
        cell(JButton("Add remote provider").apply { addActionListener { add(ProviderType.REMOTE, ProviderData.RemoteProviderData()) } })
        // Removing a provider selects the first remaining one, or nothing when the list is empty.
        cell(JButton("Remove").apply { addActionListener { providerList.selectedValue?.let { providers.remove(it); showProviders(null) } } })
      }
      providerPanels().forEach { it.setupUi(this) }
    }.also { panel = it }
  }

  private fun providerPanels() = components.filterIsInstance<ModelProviderInfoConfiguration>()

  /** The account the user is signed in with, following the authenticator's state while the page shows. */
  private fun accountPanel() = UserAccountPanel(uiDisposable, uiScope).also { account ->
    Authenticator.current().authenticationState.onEach {
      when (it) {
        is Authenticator.AuthState.Authorized -> account.showAuthorized(it.userInfo)
        is Authenticator.AuthState.LoggedIn -> account.showLoggedIn(it.userInfo)
        else -> account.showLoggedOut()
      }
    }.launchIn(uiScope)
  }

  /**
   * A new provider starts with an empty name, which validate rejects until the user fills it in.
   */
  private fun add(type: ProviderType, data: ProviderData) {
    val provider = ProviderDetails("", type, data)
    providers += provider
    showProviders(provider)
    providerPanels().forEach { it.requestFocusOnProviderName() }
  }

  /**
   * The list model is rebuilt from providers each time. For example, after removing the selected
   * provider from A, B and C, A is selected, and with no providers nothing is.
   */
  private fun showProviders(selected: ProviderDetails?) {
    (providerList.model as DefaultListModel).apply { clear(); addAll(providers) }
    providerList.setSelectedValue(selected ?: providers.firstOrNull(), true)
    providerPanels().forEach { it.update() }
  }

  /**
   * Providers are compared by description, type, data and models only, so isModified and apply
   * ignore any other field and object identity.
   */
  private fun snapshot(list: List<ProviderDetails>) = list.map { listOf(it.description, it.providerType, it.providerData, it.modelList) }

  /**
   * True when the page's bound fields changed or the working list differs from the saved one.
   */
  override fun isModified() = panel?.isModified() == true || snapshot(providers) != snapshot(ModelDataStateManager.getInstance().loadState())

  override fun apply() {
    // On the first invalid provider, selects it, moves focus to the field at fault and throws, so
    // nothing is applied or saved.
    validate()?.let { details ->
      providerList.setSelectedValue(details.provider, true)
      providerPanels().forEach { it.requestFocusOnErrorField(details) }
      // Example: a local provider named Dev with port 0 gives "Dev: the port must be a number from
      // 1 to 65535.", and an unnamed provider is called New provider.
      throw ConfigurationException(details.provider.description.ifBlank { "New provider" } + ": " + when (details.validationError) {
        ValidationError.EmptyProviderName -> "enter a name."
        ValidationError.DuplicateProviderName -> "another provider has this name."
        LocalValidationError.EmptyProviderPort -> "enter a port."
        LocalValidationError.InvalidPort -> "the port must be a number from 1 to 65535."
        LocalValidationError.DuplicateProviderPort -> "another local provider has this port."
        RemoteValidationError.EmptyProviderUrl -> "enter a URL."
        else -> "the URL is not valid."
      })
    }
    panel?.apply()
    // Saves only when the list changed, so an unchanged list leaves the active provider alone.
    if (snapshot(providers) != snapshot(ModelDataStateManager.getInstance().loadState())) {
      ModelDataStateManager.getInstance().saveState(providers)
      // The local model provider answers while the list has a local provider with a port or a remote one with a URL; without one, the variant's provider.
      val local = ModelProvider.EP_NAME.extensionList.filterIsInstance<LocalModelProvider>().firstOrNull()
      // The local provider becomes active once it reports Ready. If it is active but not ready,
      // the provider of the current product variant takes over. Otherwise nothing changes.
      val next = if (local?.state is ModelProvider.State.Ready) local
        else if (local != null && ModelProvider.activeModelProvider() === local) ActiveModelProviderImpl.modelProviderForVariant(ActiveProductVariantProvider.getInstance().currentVariant.value)
        else null
      // Told again, so what follows the settings sees the provider that now answers.
      next?.let { ModelProvider.setActiveModelProvider(it); StudioBotSettingsNotificationService.getInstance().notifySettingsUpdated() }
    }
  }

  override fun reset() {
    panel?.reset()
    // Discards unsaved edits by reloading the saved list.
    providers = ModelDataStateManager.getInstance().loadState()
    showProviders(null)
    components.forEach { it.update() }
  }

  /** The first reason a provider of the list cannot be saved, if any. */
  private fun validate(): ValidationDetails? = providers.firstNotNullOfOrNull { p ->
    val others = providers.filter { it !== p }
    // Only one of port and url is set, depending on the provider's data type. So a local provider
    // skips the URL checks, and a remote one skips the port checks.
    val port = (p.providerData as? ProviderData.LocalProviderData)?.port
    val url = (p.providerData as? ProviderData.RemoteProviderData)?.url
    when {
      p.description.isBlank() -> ValidationError.EmptyProviderName
      // Names are compared without regard to case, so "Local" and "local" count as duplicates.
      others.any { it.description.equals(p.description, ignoreCase = true) } -> ValidationError.DuplicateProviderName
      port != null && port.isBlank() -> LocalValidationError.EmptyProviderPort
      // A non-number such as "abc" gives null, which is outside the range, so it fails just as 0
      // or 70000 do.
      port != null && port.toIntOrNull() !in 1..65535 -> LocalValidationError.InvalidPort
      // Ports are compared as the text entered, so "080" and "80" do not clash.
      port != null && others.any { (it.providerData as? ProviderData.LocalProviderData)?.port == port } -> LocalValidationError.DuplicateProviderPort
      url != null && url.isBlank() -> RemoteValidationError.EmptyProviderUrl
      // The URL goes through getUrlWithScheme first. Any exception from building the URI or URL
      // marks it invalid.
      url != null && runCatching { URI(getUrlWithScheme(url)).toURL() }.isFailure -> RemoteValidationError.InvalidUrl
      else -> null
    }?.let { ValidationDetails(p, it) }
  }

  private suspend fun fetchLocalModels(provider: ProviderDetails) = runCatching {
    // toInt throws on text that is not a number. runCatching turns that, like any failure of the
    // request, into a failed Result, and use closes the client either way.
    localClient(provider.description, (provider.providerData as ProviderData.LocalProviderData).port.toInt()).use { models(it as ModelsApi) }
  }

  /** The models an OpenAI-compatible server lists under its URL, asked with the provider's API key. */
  private suspend fun fetchRemoteModels(provider: ProviderDetails) = runCatching {
    val client = remoteClient(provider.providerData as ProviderData.RemoteProviderData)
    // The client is closed even when listing fails, and the failure then comes back through
    // runCatching.
    try { models(OpenAIModelsImpl(client)) } finally { client.close() }
  }

  /**
   * Asks for each listed model's details one request at a time. A model without a context length
   * gets -1 as its input token limit.
   */
  private suspend fun models(api: ModelsApi) = api.models().map { api.model(it.id) }
    .map { ModelDetails(name = it.id, identifier = it.id, inputTokenLimit = it.contextLength ?: -1) }

  override fun disposeUIResources() {
    // Cancels only the children, so uiScope stays usable for the next createComponent.
    uiScope.coroutineContext.cancelChildren()
    Disposer.dispose(uiDisposable)
    // A fresh disposable gives the account panel of a later page a parent that is not yet
    // disposed.
    uiDisposable = Disposer.newDisposable()
    panel = null
    // Cleared so a later createComponent does not add the components a second time.
    components.clear()
  }
}
