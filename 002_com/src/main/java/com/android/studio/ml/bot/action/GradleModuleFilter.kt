/*
 * Module predicate that passes a module only when isGradleModule() reports it as Gradle-built.
 */
package com.android.studio.ml.bot.action

import com.intellij.openapi.module.Module
import org.jetbrains.kotlin.idea.base.util.isGradleModule

internal object GradleModuleFilter : (Module) -> Boolean {
  override fun invoke(element: Module): Boolean = element.isGradleModule()
}
