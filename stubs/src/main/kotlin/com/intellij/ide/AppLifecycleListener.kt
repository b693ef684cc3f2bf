// Stand-in for the host's application lifecycle listener: the host tells its listeners once its frame is shown.
package com.intellij.ide

import com.intellij.util.messages.Topic

interface AppLifecycleListener {
  fun appFrameCreated(commandLineArgs: List<String>) {}

  companion object {
    @JvmField val TOPIC = Topic.create("Application lifecycle notifications", AppLifecycleListener::class.java)
  }
}
