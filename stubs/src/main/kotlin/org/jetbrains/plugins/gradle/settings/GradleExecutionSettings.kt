// Stand-in for the host's Gradle execution settings: a type only.
package org.jetbrains.plugins.gradle.settings

class GradleExecutionSettings
