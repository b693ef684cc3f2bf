// Stand-in for the host's threading annotation: the member runs off the UI thread.
package com.android.annotations.concurrency

@Retention(AnnotationRetention.BINARY) annotation class WorkerThread
