package com.google.tools.aiplugin.editor.prediction

/** Why a prediction failed: the model could not be asked or failed, or its answer held no edit. */
enum class FailType { NO_MODEL, MODEL_ERROR, NO_PREDICTION }
