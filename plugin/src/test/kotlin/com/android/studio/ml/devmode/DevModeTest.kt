package com.android.studio.ml.devmode

import com.android.studio.ml.devmode.DevModeDataType.Companion.toDataTypes
import com.android.studio.ml.devmode.DevModeDataType.Companion.toPersistentString
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DevModeTest {
  @Test
  fun `data types are stored as all, off or their names, and read back dropping unknown names`() {
    val types = DevModeDataType.entries.toSet()
    assertEquals("all", types.toPersistentString())
    assertEquals("off", emptySet<DevModeDataType>().toPersistentString())
    assertEquals("chat,completion", setOf(DevModeDataType.CHAT, DevModeDataType.COMPLETION).toPersistentString())
    assertEquals(types, "on".toDataTypes())
    assertEquals(setOf(DevModeDataType.CHAT), "chat,foo".toDataTypes())
    DevModeDataType.autoSave = setOf(DevModeDataType.TRANSFORM)
    assertEquals(setOf(DevModeDataType.TRANSFORM), DevModeDataType.autoSave)
    assertEquals(setOf(DevModeDataType.TRANSFORM), DevModeCache.storage.autoSave)
  }
}
