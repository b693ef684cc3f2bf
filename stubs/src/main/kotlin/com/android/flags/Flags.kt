// Stand-in for the host's flag helpers: a value made only while a flag is on.
package com.android.flags

import com.android.tools.idea.flags.BooleanFlag

inline fun <T> BooleanFlag.ifEnabled(block: () -> T): T? = if (get()) block() else null
