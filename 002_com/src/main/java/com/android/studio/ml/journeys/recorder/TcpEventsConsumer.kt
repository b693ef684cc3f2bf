/*
 * Accepts one client at a time on a loopback TCP port, reads length-prefixed encoded EventProto
 * messages from it and publishes each decoded event on a shared flow. start binds the port and
 * loops on a background thread. stop closes both sockets to unblock that thread and then joins it.
 * The running flag, set inside synchronized blocks, makes repeated start or stop calls do nothing.
 */
package com.android.studio.ml.journeys.recorder

import androidx.compose.runtime.internal.StabilityInferred
import com.google.recorder.proto.EventProto
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

@StabilityInferred(parameters = 0)
class TcpEventsConsumer(private val port: Int) {
  private val running = AtomicBoolean(false)

  private var thread: Thread? = null

  @Volatile private var serverSocket: ServerSocket? = null

  @Volatile private var clientSocket: Socket? = null

  /**
   * The flow replays the last 500 events to new collectors and drops the oldest when full, so
   * tryEmit never blocks the reader thread.
   */
  private val mutableSharedFlow =
    MutableSharedFlow<EventProto>(500, 500, BufferOverflow.DROP_OLDEST)

  fun flow(): SharedFlow<EventProto> = mutableSharedFlow.asSharedFlow()

  /**
   * Closing the sockets makes a blocked accept or read throw, which lets the thread leave its
   * loops before join returns.
   */
  fun stop() {
    synchronized(this) {
      if (running.getAndSet(false)) {
        serverSocket?.close()
        clientSocket?.close()
        thread?.join()
      }
    }
  }

  fun start() {
    synchronized(this) {
      if (!running.getAndSet(true)) {
        // The socket is created here rather than on the thread, so stop can close it even before
        // the bind.
        val s = ServerSocket()
        serverSocket = s
        thread =
          thread {
            s.reuseAddress = true
            s.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
            val server = s
            while (running.get()) {
              val socket =
                try {
                  server.accept()
                } catch (e: IOException) {
                  break
                }
              clientSocket = socket
              val dis = DataInputStream(socket.getInputStream())
              // Events larger than 102400 bytes are rejected. For example, a prefix of 200000
              // throws, and that client is dropped.
              val buf = ByteArray(100 * 1024)
              try {
                while (socket.isConnected && running.get()) {
                  // Each event is sent as a 4-byte length prefix followed by the encoded proto.
                  val size = dis.readInt()
                  if (size < 0 || size > buf.size) {
                    throw IOException("Invalid event size: $size")
                  }
                  dis.readFully(buf, 0, size)
                  val decode =
                    EventProto.ADAPTER.decode(ByteArrayInputStream(buf, 0, size))
                  mutableSharedFlow.tryEmit(decode)
                }
              } catch (e: IOException) {
                // The client disconnected or sent a malformed event; wait for the next client.
              } finally {
                dis.close()
                socket.close()
              }
            }
            // This is reached after stop, or after accept fails.
            server.close()
          }
      }
    }
  }
}
