/*
 * Runs ListDevicesTool, ScreenshotTool and UiStateTool against a DeviceProvisionerService that is
 * fed by in-memory state flows of made-up device handles and templates. Each call registers the
 * chosen service on a new MockProject under the class-wide disposable, builds a handler with
 * NoArgs and runs it blocking. The test then reads the result's status (JSON for the listing) or
 * its error text. The companion creates a Kotlin core environment once for the whole class and
 * disposes it after all tests.
 */
package com.android.studio.ml.device

import com.android.adblib.ConnectedDevice
import com.android.sdklib.AndroidVersion
import com.android.sdklib.deviceprovisioner.DeviceHandle
import com.android.sdklib.deviceprovisioner.DeviceProperties
import com.android.sdklib.deviceprovisioner.DeviceProvisioner
import com.android.sdklib.deviceprovisioner.DeviceState
import com.android.sdklib.deviceprovisioner.DeviceTemplate
import com.android.tools.idea.deviceprovisioner.DeviceProvisionerService
import com.google.aiplugin.agents.NoArgs
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.tools.ToolContext
import com.google.gson.Gson
import com.intellij.mock.MockProject
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DeviceToolsTest {
  /**
   * With no service given, a provisioner built with no arguments is used. The projects stay alive
   * until the disposable is released after all tests.
   */
  private fun call(tool: Tool<NoArgs>, service: DeviceProvisionerService = DeviceProvisionerService()) = runBlocking {
    val project = MockProject(null, disposable).apply { registerService(DeviceProvisionerService::class.java, service) }
    tool.createHandler(ToolContext(project), NoArgs).handle()
  }

  /**
   * Every device and template takes its id as the title and reports API level 35, virtual and not
   * remote, which is why the expected rows repeat the name and read "35".
   */
  private fun properties(title: String) = DeviceProperties(title, null, AndroidVersion("35"), isVirtual = true, isRemote = false)

  private fun template(id: String) = object : DeviceTemplate {
    override val id = id
    override val properties = properties(id)
  }

  private fun device(id: String, serial: String?, template: DeviceTemplate? = null, connected: Boolean = true) = object : DeviceHandle {
    override val id = id
    // A handle made with connected = false has no ConnectedDevice, so the tools do not count it as
    // running.
    override val state = DeviceState(properties(id), if (connected) ConnectedDevice(serial) else null)
    override val sourceTemplate = template
  }

  private fun provisioner(vararg devices: DeviceHandle, templates: List<DeviceTemplate> = emptyList()) =
    DeviceProvisionerService(DeviceProvisioner(MutableStateFlow(devices.toList()), MutableStateFlow(templates)))

  @Test
  fun `with no device connected, list_devices lists none and the screenshot and UI state tools find no device`() {
    // The default provisioner has no devices and no templates, so the listing is an empty JSON
    // array and both device tools return the same no-device error.
    assertEquals("[]", call(ListDevicesTool).status)
    assertEquals(listOf("No device is running. Start one and retry.").let { it + it },
      listOf(call(ScreenshotTool).error, call(UiStateTool).error))
  }

  @Test
  fun `connected devices come first, then the templates no device came from, and a screenshot needs one running device with a serial`() {
    val pixel = template("Pixel")
    // "Pixel 1" runs and came from template "Pixel", so that template is not listed again.
    // "Tablet" is neither connected nor a template, so it is absent. "Wear" is listed as Available
    // with no serial.
    val listed = call(ListDevicesTool, provisioner(device("Pixel 1", "emulator-5554", pixel), device("Tablet", null, connected = false), templates = listOf(pixel, template("Wear"))))
    assertEquals(listOf(ListDevicesOutput("Pixel 1", "Pixel 1", "emulator-5554", "35", "HANDHELD", "Connected", true, false),
      ListDevicesOutput("Wear", "Wear", null, "35", "HANDHELD", "Available", true, false)),
      Gson().fromJson(listed.status, Array<ListDevicesOutput>::class.java).toList())
    // Two running devices with serials give an error that names both, in the provisioner's order.
    assertEquals("More than one device is running (A, B). Keep one running and retry.",
      call(ScreenshotTool, provisioner(device("A", "a"), device("B", "b"))).error)
    // One running device whose ConnectedDevice has a null serial is reported as disconnected.
    assertEquals("Device disconnected unexpectedly", call(UiStateTool, provisioner(device("A", null))).error)
  }

  companion object {
    private val disposable = Disposer.newDisposable()

    init {
      // This runs once, before any test creates a MockProject.
      KotlinCoreEnvironment.createForProduction(disposable, CompilerConfiguration(), EnvironmentConfigFiles.JVM_CONFIG_FILES)
    }

    @JvmStatic @AfterAll fun dispose() = Disposer.dispose(disposable)
  }
}
