package com.android.studio.ml

/** An action that `.aiexclude` rules kept from reading a file. */
class AiExcludeEvent
