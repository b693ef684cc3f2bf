package com.android.studio.ml.journeys.gradle.runconfiguration

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.StudioBotFlags
import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.login.GoogleLoginCredentialProvider
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.ads.GeminiAdvertiser
import com.android.tools.idea.studiobot.ads.GeminiFeature
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.wm.ToolWindowManager
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileAttribute
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions
import org.gradle.util.GradleVersion
import org.jetbrains.plugins.gradle.service.task.GradleTaskManagerExtension
import org.jetbrains.plugins.gradle.settings.GradleExecutionSettings

/**
 * [GradleTaskManagerExtension] that, when requested, writes the client Gemini access token to a
 * private file and passes its path to Gradle through the GEMINI_ACCESS_TOKEN_PATH environment
 * variable of the [GradleExecutionSettings].
 */
class GeminiEnabledTestSuiteTaskManager : GradleTaskManagerExtension {
  override fun configureTasks(
    projectPath: String,
    id: ExternalSystemTaskId,
    settings: GradleExecutionSettings,
    gradleVersion: GradleVersion?,
  ) {
    // If the flag is not enabled or forwarding the token is not requested, do nothing.
    if (!StudioFlags.AGP_TEST_SUITES_ENABLED.get() ||
      settings.getUserData(
        GeminiEnabledTestSuiteRunConfigurationExtension.BooleanOptions.FORWARD_STUDIO_GEMINI_ACCESS_TOKEN.userDataKey
      ) != true
    ) {
      return
    }

    // If the environment variable is already set, skip setting it ourselves.
    if (settings.env["GEMINI_ACCESS_TOKEN_PATH"] != null) {
      Logger.getInstance(GeminiEnabledTestSuiteTaskManager::class.java)
        .warn(
          "The GEMINI_ACCESS_TOKEN_PATH environment " +
            "variable is already set. Skipping adding it."
        )
      return
    }

    val project = id.project
    // A missing token cancels the whole Gradle run instead of running without the variable. The
    // prompt scheduled inside getGeminiAccessToken still appears afterwards.
    val accessToken = getGeminiAccessToken(project) ?: throw ProcessCanceledException()
    val accessTokenFile = writeAccessTokenToFile(accessToken)
    settings.addEnvironmentVariable(
      "GEMINI_ACCESS_TOKEN_PATH",
      accessTokenFile.absolutePath,
    )
  }

  /**
   * Returns access token if Gemini is enabled and signed in. If not, prompts the user to
   * enable/sign-in and returns null.
   */
  private fun getGeminiAccessToken(project: Project): String? {
    // If studio bot is set up and working, return the access token.
    if (StudioBot.getInstance().isAvailable) {
      return GoogleLoginCredentialProvider.getGeminiAccessTokenAsJson()
    }

    // If the advertiser is disabled, prompt users to enable Gemini from the tool window.
    if (!StudioBotFlags.getInstance().isAdvertiserEnabled) {
      // The dialog runs later on the UI thread, so this method has already returned null and the
      // run is cancelled before the user answers.
      ApplicationManager.getApplication().invokeLater {
        val buttons = arrayOf(Messages.getCancelButton(), "Enable Gemini")
        val result =
          Messages.showIdeaMessageDialog(
            null,
            "To use Journeys with Gemini, you must enable Gemini in Android Studio by following " +
              "the prompts in the Gemini tool window.",
            "Enable Gemini",
            buttons,
            1,
            AllIcons.General.Warning,
            null,
          )
        // Index 1 is "Enable Gemini" in buttons, which is also the default option passed above.
        if (result == 1) {
          ToolWindowManager.getInstance(project).getToolWindow("StudioBot")?.show()
        }
      }
      return null
    }

    // Otherwise, advertise Gemini and prompt users to enable it and sign in.
    val dialogInfo =
      GeminiAdvertiser.DialogInfo(SmlBundle.getMessage("sml.studiobot.advertiser.description.journeys"))
    ApplicationManager.getApplication().invokeLater {
      GeminiAdvertiser.advertiseAndSignIn(project, GeminiFeature.JOURNEYS, dialogInfo)
    }
    return null
  }

  /**
   * Writes the given credential string to a private, secure temporary file within
   * .AndroidStudioTestSuiteRunConfiguration in the user's home directory. The file will be
   * deleted on JVM exit.
   */
  private fun writeAccessTokenToFile(credential: String): File {
    val secureTempDir = Path.of(System.getProperty("user.home"), ".AndroidStudioTestSuiteRunConfiguration")

    try {
      // . POSIX circumstance
      val privatePermissions =
        setOf(
          PosixFilePermission.OWNER_READ,
          PosixFilePermission.OWNER_WRITE,
          PosixFilePermission.OWNER_EXECUTE,
        )
      // Owner-only access keeps other users from listing the directory. The attribute applies only
      // when the directory is created; an existing directory keeps its permissions.
      Files.createDirectories(
        secureTempDir,
        PosixFilePermissions.asFileAttribute(privatePermissions),
      )
    } catch (_: UnsupportedOperationException) {
      // . Non-POSIX circumstance
      Files.createDirectories(secureTempDir)
    }

    var file: Path

    try {
      // . POSIX circumstance
      val posixPermissions =
        setOf(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE)
      val fileAttributes: FileAttribute<Set<PosixFilePermission>> =
        PosixFilePermissions.asFileAttribute(posixPermissions)
      // The file is created owner-only before the token is written, so it is never briefly
      // readable by others while holding the token. Each call gets a fresh random name.
      file = Files.createTempFile(secureTempDir, "access_token", ".json", fileAttributes)
    } catch (unsupportedException: UnsupportedOperationException) {
      // . Non-POSIX circumstance
      file = Files.createTempFile(secureTempDir, "access_token", ".json")
    }

    // On non-POSIX file systems the file keeps the platform default permissions.
    Files.writeString(file, credential)
    val fileObject = file.toFile()
    // Files persist until the IDE's JVM exits, so every run adds one more token file until then.
    fileObject.deleteOnExit()

    return fileObject
  }
}
