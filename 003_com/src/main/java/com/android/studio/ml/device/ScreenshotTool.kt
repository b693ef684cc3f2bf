/*
 * Exposes a no-argument agent tool that captures the screen of the project's running device. The
 * handler passes the current running devices to withExactlyOneDevice, which supplies the
 * DeviceHandle used by the private handle. That device needs a connected device and a serial
 * number before a shell-command screenshot of its primary display is taken. The image is returned
 * as an inline blob.
 */
package com.android.studio.ml.device

import com.android.SdkConstants
import com.android.adblib.serialNumber
import com.android.sdklib.deviceprovisioner.DeviceHandle
import com.android.sdklib.deviceprovisioner.DeviceType
import com.android.studio.ml.designer.compose.preview.toBlob
import com.android.studio.ml.icons.AndroidToolIcon
import com.android.tools.idea.ui.screenshot.ShellCommandScreenshotProvider
import com.google.aiplugin.agents.NoArgs
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult

@ToolDescription(summary = "Takes a screenshot of the currently running device", examples = [])
@ToolResult("A screenshot")
public object ScreenshotTool : Tool<NoArgs> {
  override val icon: AndroidToolIcon = AndroidToolIcon.SCREENSHOT
  override val name: String = "take_screenshot"

  override fun getRunningDisplayText(args: NoArgs): String = "Taking screenshot"

  override fun getCompletedDisplayText(args: NoArgs): String = "Took screenshot"

  override fun createHandler(context: ToolContext, args: NoArgs): ToolHandler =
    object : ToolHandler {
      override val args = NoArgs

      // The result comes from withExactlyOneDevice, and the device-specific work is done by the
      // private handle overload below.
      override suspend fun handle(): Response {
        val devices = context.project.currentRunningDevices()
        return devices.withExactlyOneDevice { handle(it) }
      }

      private suspend fun handle(device: DeviceHandle): Response {
        val connectedDevice = device.state.connectedDevice
        // A handle whose state has no connected device gives no adb serial to target, so the same
        // error as a missing serial is returned instead of throwing.
        if (connectedDevice == null) {
          return Response(error = "Device disconnected unexpectedly")
        }
        val serialNumber = connectedDevice.serialNumber
        if (serialNumber == null) {
          return Response(error = "Device disconnected unexpectedly")
        }

        // Device type falls back to HANDHELD when the provisioner reports none, and capture always
        // targets the primary display.
        val screenshotProvider =
          ShellCommandScreenshotProvider(
            context.project,
            serialNumber,
            device.state.properties.deviceType ?: DeviceType.HANDHELD,
            device.state.properties.title,
            SdkConstants.PRIMARY_DISPLAY_ID,
            null,
          )
        val screenshotImage = screenshotProvider.captureScreenshot()
        // The status names the device by its title, and the captured image travels as inline data
        // rather than as text.
        return Response(
          status = "Screenshot of ${device.state.properties.title}",
          inlineData = screenshotImage.image.toBlob(),
        )
      }
    }
}
