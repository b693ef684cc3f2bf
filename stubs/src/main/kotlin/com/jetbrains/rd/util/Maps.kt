// Stand-in for the host's reactive-distributed utility library: its concurrent map factory.
package com.jetbrains.rd.util

import java.util.concurrent.ConcurrentHashMap

fun <K : Any, V : Any> concurrentMapOf(): MutableMap<K, V> = ConcurrentHashMap()
