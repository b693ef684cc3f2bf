/*
 * Shows the login flow as Compose UI, picking the page from three controller flows: the product
 * variant, the auth state and the current page. While the user is not logged in, or the page is
 * AuthorizeApis, the sign-in page shows. After authorization the flow may go on to variant
 * selection and then project selection. The branches that finish call setIsComplete(true) on the
 * controller, whose isComplete flow this provider exposes.
 */
package com.android.studio.ml.enterprise.login

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.android.studio.ml.LoginPageProvider
import com.android.studio.ml.LoginPageProviderFlags
import com.android.studio.ml.ProductVariant
import com.android.studio.ml.bot.ui.ApplicationNameProvider
import com.android.studio.ml.enterprise.login.GiasLoginPageController.LoginPage
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.StateFlow

class GiasLoginPageProvider(
  private val controller: GiasLoginPageController = GiasLoginPageController(),
  private val appNameProvider: ApplicationNameProvider = ApplicationNameProvider.getInstance(),
  override val isEnabled: Boolean = LoginPageProviderFlags.separateLoginFromOnboarding(),
) : LoginPageProvider {
  /**
   * The controller's flow is passed through as is, so completion set in any branch reaches
   * observers of this provider.
   */
  override val isComplete: StateFlow<Boolean> = controller.isComplete

  @Composable
  override fun LoginPage(project: Project, modifier: Modifier) {
    val currentVariant by controller.currentVariant.collectAsState()
    val authState by controller.authState.collectAsState()
    val page by controller.currentPage.collectAsState()

    // The sign-in page wins whenever login is missing, whatever page the controller holds. If no
    // branch matches, such as a logged-in but unauthorized user on a Dasher page, nothing is
    // drawn.
    if (
      page == LoginPage.AuthorizeApis || !authState.hasLoggedIn
    ) {
      GeminiAndroidLoginPage(
        appNameProvider,
        authState,
        currentVariant,
        currentVariant != ProductVariant.Unknown,
        { controller.logIn() },
        {
          // Only DasherUserChoice goes on to variant selection; any other variant finishes here.
          if (currentVariant == ProductVariant.DasherUserChoice) {
            controller.page = LoginPage.DasherProductVariationSelection
          } else {
            controller.setIsComplete(true)
          }
        },
        modifier = modifier,
      )
    }
    else if (page == LoginPage.DasherProductVariationSelection && authState.hasAuthorized) {
      val friendlyName = authState.requireProfileInfo().friendlyName;
      // An authorization error sets AuthorizeApis, which the first branch always renders.
      DasherProductVariationSelectionPage(
        username = friendlyName,
        appName = appNameProvider.applicationName,
        onAuthorizationError = {
          controller.page = LoginPage.AuthorizeApis
        },
        onVariantSelected = { productVariant ->
          controller.dasherProductVariant = productVariant
          if (productVariant == ProductVariant.GeminiForBusinesses) {
            // Only GeminiForBusinesses needs a project; other choices finish at once.
            controller.page = LoginPage.DasherProjectSelection
          } else {
            controller.setIsComplete(true)
          }
        },
        modifier = modifier,
        onOverflowAction = { url -> BrowserUtil.browse(url) }
      )
    }
    else if (page == LoginPage.DasherProjectSelection && authState.hasAuthorized) {
      val friendlyName = authState.requireProfileInfo().friendlyName;
      // Starting over puts DasherUserChoice back and returns to variant selection.
      DasherProjectSelectionPage(
        project,
        friendlyName,
        onStartOver = {
          controller.dasherProductVariant = ProductVariant.DasherUserChoice
          controller.page = LoginPage.DasherProductVariationSelection
        },
        onComplete = {
          controller.setIsComplete(true)
        },
        modifier,
      )
    }
  }
}
