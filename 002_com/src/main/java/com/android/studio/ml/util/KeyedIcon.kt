package com.android.studio.ml.util

/** An icon that a file or module reference carries into its attachment. */
interface KeyedIcon : ReferenceIcon
