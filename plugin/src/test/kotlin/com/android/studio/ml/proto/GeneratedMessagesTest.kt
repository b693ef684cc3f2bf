/*
 * Round-trips three generated protobuf message types through toByteArray and parseFrom, then reads
 * fields back both through generated accessors and by name through each type's descriptor. Each
 * message is built, serialized, parsed and checked on its own, with no state shared between the
 * three.
 */
package com.android.studio.ml.proto

import com.android.tools.adbbridge.DeviceSession
import com.android.tools.idea.protobuf.Duration
import com.android.tools.idea.serverflags.protos.MemoryUsageComponent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import profiler.proto.InternalEnergy

class GeneratedMessagesTest {
  @Test
  fun `the first-commit message classes read back through the descriptors of their proto files`() {
    val session = DeviceSession.newBuilder().setName("s1").setSessionState(DeviceSession.SessionState.ACTIVE)
      .setTtl(Duration.newBuilder().setSeconds(60)).build()
    val read = DeviceSession.parseFrom(session.toByteArray())
    assertEquals(session, read)
    // getField returns the nested message as a plain Object, so the cast to Duration is needed
    // before seconds can be read.
    assertEquals(60L, (read.getField(DeviceSession.getDescriptor().findFieldByName("ttl")) as Duration).seconds)
    // Setting ttl selects the TTL case of the expiration oneof, which the parsed copy must report
    // as well.
    assertEquals(DeviceSession.ExpirationCase.TTL, read.expirationCase)

    val component = MemoryUsageComponent.newBuilder().setLabel("editor").addPackageNames("com.example").setExtendedReportThresholdBytes(1024).build()
    // A repeated field read by name through the descriptor comes back as a List, which is why it
    // compares equal to listOf with the single package name.
    assertEquals(listOf("com.example"), MemoryUsageComponent.parseFrom(component.toByteArray()).getField(MemoryUsageComponent.getDescriptor().findFieldByName("package_names")))

    val energy = InternalEnergy.AddEnergyEventRequest.newBuilder().setCallstack("at main").build()
    assertEquals("at main", InternalEnergy.AddEnergyEventRequest.parseFrom(energy.toByteArray()).callstack)
  }
}
