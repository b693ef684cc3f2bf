// Stand-in for the host's logger shortcut (com.intellij.openapi.diagnostic.thisLogger).
package com.intellij.openapi.diagnostic

inline fun <reified T : Any> T.thisLogger(): Logger = Logger.getInstance(T::class.java)
