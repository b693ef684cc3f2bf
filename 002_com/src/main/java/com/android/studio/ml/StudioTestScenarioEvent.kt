package com.android.studio.ml

/** Events of generated test scenarios. */
sealed class StudioTestScenarioEvent
