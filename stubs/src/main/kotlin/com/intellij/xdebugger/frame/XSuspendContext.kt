// Stand-in for the host's debugger: where a paused process stands.
package com.intellij.xdebugger.frame

abstract class XSuspendContext
