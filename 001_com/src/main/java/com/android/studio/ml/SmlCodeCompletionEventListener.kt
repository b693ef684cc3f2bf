package com.android.studio.ml

/** Receives a model provider's code completion events. */
interface SmlCodeCompletionEventListener
