// Stand-in for the host's plain progress indicator.
package com.intellij.openapi.progress.util

open class ProgressIndicatorBase : AbstractProgressIndicatorExBase()
