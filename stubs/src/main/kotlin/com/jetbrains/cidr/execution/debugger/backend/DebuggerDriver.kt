// Stand-in for the C/C++ support's native debugger driver: the commands the debug process sends, and its frames.
package com.jetbrains.cidr.execution.debugger.backend

abstract class DebuggerDriver {
  class ResultList<T>(@JvmField val list: List<T>)
  class StopPlace(@JvmField val thread: LLThread, @JvmField val frame: LLFrame)

  abstract fun getFrames(threadId: Long, from: Int, count: Int): ResultList<LLFrame>
  abstract fun resume(): Boolean
  abstract fun stepOver()
  abstract fun stepOut()
  abstract fun interrupt()
  abstract fun runTo(path: String, line: Int)
  abstract fun executeConsoleCommand(command: String)
  /** Adds a breakpoint on a function by its name, for one thread; gives its id. */
  abstract fun addSymbolicBreakpoint(function: String, threadId: Long): Int
  abstract fun removeBreakpoint(id: Int)
}

class LLThread(val id: Long)

/** A native frame: its function, and its source file and line where it has them. */
class LLFrame(val function: String, val file: String?, val line: Int)
