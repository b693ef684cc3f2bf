/*
 * Shows the privacy notice page: a title and a wrapping, copyable body inside a bordered box. The
 * body uses the active model provider's HTML privacy policy when one is returned, and the bundled
 * notice otherwise. The page never blocks progress.
 */
package com.android.studio.ml.bot.ui.onboarding

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.ui.VerticalListLayout
import com.android.studio.ml.util.ResponsiveJBLabel
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.ui.components.JBLabel
import javax.swing.JPanel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class OnboardingPage2(parentDisposable: Disposable) : JPanel(), OnboardingPage {

  private val disposable = Disposer.newDisposable("OnboardingPage2").also { Disposer.register(parentDisposable, it) }

  /**
   * Nothing ever changes this value, so the wizard can always move past this page.
   */
  override val canProceed = MutableStateFlow(true).asStateFlow()

  private val titleLabel = JBLabel(SmlBundle.message("sml.studiobot.onboarding.step2.privacyNotice.title.html"))

  private val bodyLabel =
    ResponsiveJBLabel {
      isCopyable = true
      allowAutoWrapping = true
      val privacyPolicyOverride = ModelProvider.activeModelProvider().getPrivacyPolicyHtmlOverride()
      val text =
        privacyPolicyOverride?.wrapHtmlBody()
          ?: SmlBundle.message("sml.studiobot.onboarding.step2.privacyNotice.body.html")
      setTextWithLinks(text)
    }

  init {
    layout = VerticalListLayout(10, this, false)
    border = OnboardingBoxBorder()
    add(titleLabel)
    add(bodyLabel)
  }

  override fun dispose() {
    // Disposes only the page's own disposable, which the parent would also dispose.
    disposable.dispose()
  }
}
