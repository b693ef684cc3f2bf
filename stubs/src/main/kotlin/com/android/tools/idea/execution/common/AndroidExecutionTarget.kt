// Stand-in for the host's Android run target: the devices a run goes to, the ones `-Dsml.adb.devices=` lists.
package com.android.tools.idea.execution.common

import com.android.adblib.listedSerialNumbers
import com.android.ddmlib.IDevice
import com.intellij.execution.ExecutionTarget

class AndroidExecutionTarget : ExecutionTarget() {
  val runningDevices: List<IDevice> get() = listedSerialNumbers().map(::IDevice)
}
