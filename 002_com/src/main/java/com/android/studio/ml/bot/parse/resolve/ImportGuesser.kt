package com.android.studio.ml.bot.parse.resolve

import com.android.studio.ml.bot.parse.packageName
import com.intellij.psi.PsiElement

const val ANDROIDX_PREFIX = "androidx."
const val KOTLIN_PREFIX = "kotlin."
const val COMPOSE_NAME = "compose"
const val ANDROID_PREFIX = "android."

// Package prefixes of the well-known Java built-in libraries.
val WELL_KNOWN_JAVA_PACKAGE_PREFIXES = setOf(
  "java.io", "java.lang", "java.math", "java.net", "java.nio", "java.text", "java.time", "java.util")


const val HIGHEST_PRIORITY = 0
const val HIGH_PRIORITY = 1
const val MEDIUM_PRIORITY = 2
const val LOW_PRIORITY = 3

/**
 * Adjusts the priority of an import based on its name, if it's a direct import or not.
 *
 * @param priority The base priority to assign at a minimum.
 */
private fun ImportData.withPriority(priority: Int): PrioritizedImportData {
  // E.g. fq name a.b.Outer.Inner in package a.b leaves Outer.Inner; any remaining dot drops the
  // entry to LOW_PRIORITY whatever priority was requested.
  val shortName = this.importedItemFqName.removePrefix(this.importedItemPackageName + ".")
  val newPriority = if (shortName.contains('.')) LOW_PRIORITY else priority
  return PrioritizedImportData(this, newPriority)
}

/**
 * Returns whether the given [PsiElement] is a "well-known" import from the Java built-in libraries.
 */
private fun PsiElement.isWellKnownJavaImport(): Boolean {
  val packageName = this.packageName ?: return false
  // Matches the prefix itself or a subpackage of it, so java.utilx does not count as java.util.
  return WELL_KNOWN_JAVA_PACKAGE_PREFIXES.any { packagePrefix -> packageName == packagePrefix || packageName.startsWith("$packagePrefix.") }
}
