// Stand-in for the host's process handler (type only).
package com.intellij.execution.process

abstract class ProcessHandler
