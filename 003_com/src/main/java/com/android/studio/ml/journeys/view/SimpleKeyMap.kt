package com.android.studio.ml.journeys.view

import androidx.compose.ui.input.key.Key

/** The keys that move the caret out of an action prompt to the one before or after it. */
class SimpleKeyMap(val previousPrompt: Key = Key.DirectionUp, val nextPrompt: Key = Key.DirectionDown)
