package com.android.studio.ml

/** Handles the citations of a model provider's answers. */
interface CitationHandler

/** Handles no citation. */
object NoOpCitationHandler : CitationHandler
