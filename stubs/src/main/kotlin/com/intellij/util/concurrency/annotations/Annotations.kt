// Stand-in for the host platform's threading annotations (com.intellij.util.concurrency.annotations).
package com.intellij.util.concurrency.annotations

/**
 * Unlike the host's, these take no generateAssertion argument.
 */
@Retention(AnnotationRetention.BINARY) annotation class RequiresEdt
@Retention(AnnotationRetention.BINARY) annotation class RequiresReadLock
@Retention(AnnotationRetention.BINARY) annotation class RequiresWriteLock
@Retention(AnnotationRetention.BINARY) annotation class RequiresBackgroundThread
@Retention(AnnotationRetention.BINARY) annotation class RequiresReadLockAbsence
