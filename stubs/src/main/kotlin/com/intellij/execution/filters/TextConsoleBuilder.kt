// Stand-in for the host's console builder (passed on only).
package com.intellij.execution.filters

abstract class TextConsoleBuilder
