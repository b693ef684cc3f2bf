// Stand-in for the host's device provisioner service: no adb here, so no device is connected and no template is offered.
package com.android.tools.idea.deviceprovisioner

import com.android.sdklib.deviceprovisioner.DeviceProvisioner
import com.intellij.openapi.components.Service

@Service(Service.Level.PROJECT)
class DeviceProvisionerService(val deviceProvisioner: DeviceProvisioner = DeviceProvisioner())
