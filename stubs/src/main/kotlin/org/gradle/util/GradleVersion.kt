// Stand-in for Gradle's version type: a type only; Gradle does not run here, so the host hands no version on.
package org.gradle.util

class GradleVersion
