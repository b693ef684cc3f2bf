/*
 * Exposes a no-argument agent tool that returns the on-screen UI hierarchy of the project's
 * running device as XML text. The handler passes the current running devices to
 * withExactlyOneDevice, which supplies the DeviceHandle used by the private handle. That handle
 * follows the same guards as the screenshot tool: it needs a connected device with a serial number
 * before ShellCommandUiDumpProvider is asked for a dump. The dump string is returned unchanged as
 * the response status.
 */
package com.android.studio.ml.device

import com.android.adblib.serialNumber
import com.android.sdklib.deviceprovisioner.DeviceHandle
import com.android.studio.ml.icons.AndroidToolIcon
import com.android.tools.idea.ui.uidump.ShellCommandUiDumpProvider
import com.google.aiplugin.agents.NoArgs
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription

/**
 * The description tells the model to assume the listed default values for attributes missing from
 * a node, so the dump's contents should stay consistent with those defaults.
 */
@ToolDescription(
  summary =
    "Provides the UI hierarchy of what is currently shown on the screen in the connected device",
  description =
    """
Use this tool to get the UI hierarchy of what is currently shown on the screen in the connected
device.

The result is an XML file where each <node> element represents a UI element on screen nested
in the same parent-child relationships as the UI hierarchy.

Some of the important attributes include:
* "text": The text shown in the UI.
* "clickable": Whether this element can be interacted with by tapping on the device screen
* "scrollable": Whether this element can be scrolled
* "bounds": The bounding box of the element's top left and bottom right. This can be
used to interact with the element, such as clicking with an "adb shell input tab" command.

For all the attributes listed below, if you don't see it in the input, assume it is the value provided below.
 checkable="false"
 checked="false"
 clickable="false"
 content-desc=""
 enabled="true"
 focusable="false"
 focused="false"
 long-clickable="false"
 password="false"
 resource-id=""
 scrollable="false"
 selected="false"
 text=""
""",
  examples = [],
)
public object UiStateTool : Tool<NoArgs> {
  override val name: String = "ui_state"
  override val icon: AndroidToolIcon = AndroidToolIcon.DEVICE
  override fun getRunningDisplayText(args: NoArgs): String = "Reading UI state"

  override fun getCompletedDisplayText(args: NoArgs): String = "Read UI state"

  override fun createHandler(context: ToolContext, args: NoArgs): ToolHandler =
    object : ToolHandler {
      override val args = NoArgs

      // Device selection is delegated to withExactlyOneDevice, so this tool and ScreenshotTool
      // behave the same way for the same set of running devices.
      override suspend fun handle(): Response {
        val devices = context.project.currentRunningDevices()
        return devices.withExactlyOneDevice { handle(it) }
      }

      private suspend fun handle(device: DeviceHandle): Response {
        val connectedDevice = device.state.connectedDevice
        // A missing connected device and a missing serial both report "Device disconnected
        // unexpectedly", so the caller cannot tell them apart.
        if (connectedDevice == null) {
          return Response(error = "Device disconnected unexpectedly")
        }
        val serialNumber = connectedDevice.serialNumber
        if (serialNumber == null) {
          return Response(error = "Device disconnected unexpectedly")
        }
        // A new provider is created on each call, keyed by the project and the adb serial of the
        // selected device.
        val uiState = ShellCommandUiDumpProvider().uiDump(context.project, serialNumber)
        // The XML goes into status rather than error, so the model reads it as a successful
        // result.
        return Response(status = uiState)
      }
    }
}
