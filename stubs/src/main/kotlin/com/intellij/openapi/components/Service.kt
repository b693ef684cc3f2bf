// Stand-in for the host's light-service annotation: the core's copy lacks `Level`, so this one comes first on the class path.
package com.intellij.openapi.components

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class Service(vararg val value: Level = []) {
  enum class Level { APP, PROJECT }
}
