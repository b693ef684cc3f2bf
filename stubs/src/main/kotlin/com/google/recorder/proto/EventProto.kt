// Stand-in for the device recorder's event message and its sending side. An event is one user gesture on the device
// and the UI element it was made on, in the protocol buffers' wire format (field 1 the gesture, field 2 the element).
// RecorderSocket is the recorder's end of the connection (no device here): it connects to a port on this machine's
// loopback and sends events, each as a 4-byte length and the encoded message. Its main sends each argument, then each
// line of its input, written "gesture|element", over one connection (the reader takes one connection a recording).
package com.google.recorder.proto

import aida.com.google.protobuf.CodedInputStream
import aida.com.google.protobuf.CodedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.Socket

class EventProto(val gesture: String, val component: String) {
  class Adapter {
    fun decode(stream: InputStream): EventProto {
      val input = CodedInputStream.newInstance(stream)
      var gesture = ""
      var component = ""
      while (true) {
        when (val tag = input.readTag()) {
          0 -> return EventProto(gesture, component)
          10 -> gesture = input.readString()
          18 -> component = input.readString()
          else -> input.skipField(tag)
        }
      }
    }

    fun encode(event: EventProto): ByteArray = ByteArrayOutputStream().also {
      val output = CodedOutputStream.newInstance(it)
      output.writeString(1, event.gesture)
      output.writeString(2, event.component)
      output.flush()
    }.toByteArray()
  }

  companion object {
    @JvmField val ADAPTER = Adapter()
  }
}

object RecorderSocket {
  fun send(port: Int, events: Sequence<EventProto>) {
    Socket(InetAddress.getLoopbackAddress(), port).use { socket ->
      val output = DataOutputStream(socket.getOutputStream())
      for (event in events) {
        val bytes = EventProto.ADAPTER.encode(event)
        output.writeInt(bytes.size)
        output.write(bytes)
        output.flush()
      }
    }
  }

  @JvmStatic fun main(args: Array<String>) =
    send(args[0].toInt(), (args.drop(1).asSequence() + generateSequence(::readLine)).map {
      it.split('|', limit = 2).let { p -> EventProto(p[0], p.getOrElse(1) { "" }) }
    })
}
