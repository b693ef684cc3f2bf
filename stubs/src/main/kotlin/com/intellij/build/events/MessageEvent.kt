// Stand-in for the host's build-output message event: its kind, a type only.
package com.intellij.build.events

interface MessageEvent {
  enum class Kind
}
