package com.android.studio.ml.journeys.gradle

import com.android.tools.idea.flags.StudioFlags
import com.google.api.client.auth.oauth2.Credential
import com.google.api.client.auth.oauth2.TokenResponse
import com.google.gct.login2.LoginFeature
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import java.io.File
import org.gradle.util.GradleVersion
import org.jetbrains.plugins.gradle.service.task.GradleTaskManagerExtension
import org.jetbrains.plugins.gradle.settings.GradleExecutionSettings

/**
 * Add extra Gradle config to be executed on Gradle tasks.
 */
class JourneysGradleTaskManager : GradleTaskManagerExtension {

  /**
   * Called for every Gradle task. It acts only when both flags are on and the settings carry
   * JOURNEYS_RUN_CONFIG_USER_KEY set to true; a missing value counts as off.
   */
  override fun configureTasks(
    projectPath: String,
    id: ExternalSystemTaskId,
    settings: GradleExecutionSettings,
    gradleVersion: GradleVersion?,
  ) {
    // Early return if Gemini auto config in Gradle for Journeys execution is disabled by flag or if
    // not running a Journeys run configuration.
    if (!StudioFlags.JOURNEYS_WITH_GEMINI_AUTO_GRADLE_CONFIGURATION.get() ||
      !StudioFlags.JOURNEYS_WITH_GEMINI_EXECUTION.get() ||
      settings.getUserData(JOURNEYS_RUN_CONFIG_USER_KEY) != true) {
      return
    }

    // Pass access credential for Gemini API.
    getCredential()?.let { credential ->
      // Write access token to a file whose path is passed to the Gradle task as a property.
      val dir = File(System.getProperty("user.home"), ".AndroidStudioJourneysGradleTaskManager")
      if (!dir.exists()) {
        dir.mkdirs()
      }
      val accessTokenFile = File(dir, "access_token.json")
      // The file is overwritten on every run. Only the access token and its expiry are serialized
      // as a TokenResponse; the refresh token is not written.
      accessTokenFile.writer().use { fw ->
        credential.jsonFactory.createJsonGenerator(fw).use {
          val response = TokenResponse()
          response.setAccessToken(credential.accessToken)
          response.setExpiresInSeconds(credential.expiresInSeconds)
          it.serialize(response)
        }
      }
      // The file is removed only when the IDE process exits, not when the Gradle task ends.
      accessTokenFile.deleteOnExit()
      settings.withArgument(
        "-PJourneysTestEngineInput.Proxy.accessTokenPath=${accessTokenFile.absolutePath}"
      )
    }

    // Apply Journeys plugin via init script.
    val engineClassPath: String = StudioFlags.JOURNEYS_WITH_GEMINI_AUTO_GRADLE_CONFIGURATION_DEP.get()
    // Extra repository added to every repository block, if one is configured.
    val extraRepositoryBlock = createExtraRepositoryBlock()
    // FAIL_ON_PROJECT_REPOS makes Gradle fail the build if a project declares its own
    // repositories. The google() repository serves only groups matching the three regexes;
    // everything else resolves from mavenCentral or the extra repository.
    settings.addInitScript(
      "applyJourneysPlugin",
      """
      settingsEvaluated { settings ->
          settings.dependencyResolutionManagement {
              repositoriesMode = RepositoriesMode.FAIL_ON_PROJECT_REPOS
              repositories {
                  google {
                      content {
                          includeGroupByRegex("com\\.android.*")
                          includeGroupByRegex("com\\.google.*")
                          includeGroupByRegex("androidx.*")
                      }
                  }
                  mavenCentral()
                  $extraRepositoryBlock
              }
          }
      }
      allprojects {
          buildscript {
              repositories {
                  google {
                      content {
                          includeGroupByRegex("com\\.android.*")
                          includeGroupByRegex("com\\.google.*")
                          includeGroupByRegex("androidx.*")
                      }
                  }
                  mavenCentral()
                  $extraRepositoryBlock
              }
              dependencies {
                  classpath "$engineClassPath"
              }
          }
          plugins.withId('com.android.application') {
              if (!plugins.hasPlugin('com.android.tools.journeys')) {
                  // Note: Cannot apply plugin by id from init script.
                  // https://github.com/gradle/gradle/issues/1322
                  var journeysPluginClass = buildscript.classLoader.loadClass('com.android.tools.journeys.JourneysGradlePlugin')
                  pluginManager.apply(journeysPluginClass)
              }
          }
      }
      """
        .trimIndent(),
    )
  }

  private fun getCredential(): Credential? {
    val loginFeatureId =
      if (StudioFlags.STUDIOBOT_SUPPORT_GIAS_ENTERPRISE.get()) {
        "GiAS"
      } else "Gemini"
    val geminiLogin = LoginFeature.getExtensionByKey(loginFeatureId) ?: return null
    if (!geminiLogin.isLoggedIn()) return null
    // The token is refreshed before it is returned so the value written for Gradle is current.
    // Null comes back when no login extension exists for the id or the user is logged out; the
    // init script is still added then, just without the token property.
    return geminiLogin.credential()?.also { it.refreshToken() }
  }

  // If there is a value of a maven repository, create a statement for it.
  // Can do some crude URL scheme sniffing for http v https.
  private fun createExtraRepositoryBlock(): String {
    val extraRepository = StudioFlags.JOURNEYS_WITH_GEMINI_AUTO_GRADLE_CONFIGURATION_EXTRA_REPOSITORY_URL.get()
    if (extraRepository.isEmpty()) return ""
    // Gradle rejects plain "http:" repositories unless allowInsecureProtocol is set, so only that
    // prefix gets the flag. An empty flag value yields an empty string, which leaves nothing in
    // the script.
    return if (extraRepository.startsWith("http:")) {
      """
        maven {
            url = uri("$extraRepository")
            allowInsecureProtocol = true
        }
      """
        .trimIndent()
    } else {
      """
        maven {
            url = uri("$extraRepository")
        }
      """
        .trimIndent()
    }
  }
}
