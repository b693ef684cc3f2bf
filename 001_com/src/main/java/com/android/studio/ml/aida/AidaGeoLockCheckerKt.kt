/*
 * Holds the five-second deadline that bounds the geo-lock probe RPC.
 */
@file:JvmName("AidaGeoLockCheckerKt")

package com.android.studio.ml.aida

import kotlin.time.Duration.Companion.seconds

internal val GEOLOCK_RPC_DEADLINE = 5.seconds
