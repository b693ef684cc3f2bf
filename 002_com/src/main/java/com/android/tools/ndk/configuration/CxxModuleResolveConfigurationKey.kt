package com.android.tools.ndk.configuration

import com.jetbrains.cidr.lang.workspace.OCVariant

/**
 * CxxModule resolve configuration depending on target, variant and architecture.
 */
data class CxxModuleResolveConfigurationKey(
    val targetName: String,
    val abi: String,
    val variant: String) {
  /**
   * For example, "app | debug | x86".
   */
  fun displayName(): String = "$targetName | $variant | $abi"
  /**
   * Built from the ABI first, then the variant.
   */
  fun ocVariant(): OCVariant = OCVariant(listOf(abi, variant))
  override fun toString(): String = displayName()
}
