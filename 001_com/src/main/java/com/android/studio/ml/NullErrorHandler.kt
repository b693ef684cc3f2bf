/*
 * Default errorHandler of ModelProvider, returning null for every throwable and error source.
 */
package com.android.studio.ml

/**
 * Null Implementation of ErrorHandler.
 */
internal object NullErrorHandler : ErrorHandler{
    override fun convertExceptionToModelError(
        t: Throwable,
        errorSource: ErrorHandler.ErrorSource
    ): Nothing? = null
}
