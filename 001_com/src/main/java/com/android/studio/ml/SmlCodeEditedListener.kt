package com.android.studio.ml

/** Receives a model provider's events of code the user edited. */
interface SmlCodeEditedListener
