package com.google.tools.aiplugin.editor.prediction

/** Why a prediction failed. */
enum class FailType
