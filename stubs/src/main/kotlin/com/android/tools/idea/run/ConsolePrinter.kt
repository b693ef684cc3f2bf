// Stand-in for the host's run console printer.
package com.android.tools.idea.run

interface ConsolePrinter {
  fun stdout(message: String)
  fun stderr(message: String)
}
