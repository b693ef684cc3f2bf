/*
 * Holds one device entry of the list_devices result; the tool turns a list of these into JSON with
 * Gson.
 */
package com.android.studio.ml.device

import kotlinx.serialization.Serializable

@Serializable
data class ListDevicesOutput(
  val id: String,
  val name: String,
  val adbSerialNumber: String?,
  val apiLevel: String,
  val formFactor: String,
  val status: String,
  val isEmulator: Boolean,
  val isRemote: Boolean,
)
