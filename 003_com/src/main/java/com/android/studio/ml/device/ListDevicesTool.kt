/*
 * Answers the list_devices agent tool by reading the project's device provisioner and returning
 * its devices and templates as one JSON array. The handler takes no arguments. Its handle method
 * reads the current connected devices and templates and drops templates that already back a
 * connected device. It then filters the connected devices through isUsable and converts both
 * groups with toListDevicesOutput. Connected entries come first in the array, followed by the
 * unused templates.
 */
package com.android.studio.ml.device

import com.android.studio.ml.icons.AndroidToolIcon
import com.android.tools.idea.deviceprovisioner.DeviceProvisionerService
import com.google.aiplugin.agents.NoArgs
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.google.gson.Gson
import com.intellij.openapi.components.service

@ToolDescription(
  summary = "Lists the available Android devices",
  description = "Shows all devices which are already connected, plus emulators and remote devices which can be made available using the connect_device tool.",
  examples = [],
)
@ToolResult(
  description =
    "Returns a JSON array containing descriptions of the connected and available devices. Some fields include: \n" +
            " - id: the Device ID that can be used to identify the device to other tools, mostly for machine use\n" +
            " - name: a human-readable name\n" +
            " - adbSerialNumber: the token to use to identify the device to ADB\n" +
            " - isConnected: if false, the connect_device tool must be used to activate the device before use\n" +
            " - isRemote: if true, this device is rented from a device lab and likely costs money to use"
)
object ListDevicesTool : Tool<NoArgs> {
  override val name = "list_devices"
  override val icon = AndroidToolIcon.DEVICE

  override fun getRunningDisplayText(args: NoArgs) = "Listing available devices"

  override fun getCompletedDisplayText(args: NoArgs) = "Listed available devices"

  override fun createHandler(context: ToolContext, args: NoArgs): ToolHandler {
    return object : ToolHandler {
      override val args = NoArgs

      override suspend fun handle(): Response {
        val deviceProvisioner =
          context.project.service<DeviceProvisionerService>().deviceProvisioner
        // devices.value and templates.value are each read once per call, so a device added
        // afterwards shows up only on the next call.
        val connected = deviceProvisioner.devices.value
        // Templates that already back an existing device are reported through that device instead.
        val templateInUse = connected.mapNotNull { it.sourceTemplate }.toSet()
        // Templates {A, B} with a connected device built from A leave only B here.
        val available = (deviceProvisioner.templates.value - templateInUse)

        val output =
          (connected
            .filter(::isUsable)
            .map(::toListDevicesOutput)
            .plus(available.map(::toListDevicesOutput)))
        // Gson serializes fields by reflection, so ListDevicesOutput's field names become the JSON
        // keys.
        return Response(Gson().toJson(output))
      }
    }
  }
}
