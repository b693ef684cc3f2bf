// Stand-in for the host's Compose render error kinds, read from the failure and its causes.
package com.android.tools.idea.rendering.errors

object ComposeRenderErrorContributor {
  private fun causes(t: Throwable?) = generateSequence(t) { it.cause }

  fun isViewModelThrowable(t: Throwable?) = causes(t).any { c -> c.stackTrace.any { "ViewModel" in it.className } }

  fun isCompositionLocalThrowable(t: Throwable?) = causes(t).any { "CompositionLocal" in it.message.orEmpty() }

  fun isClassCastException(t: Throwable?) = causes(t).any { it is ClassCastException }
}
