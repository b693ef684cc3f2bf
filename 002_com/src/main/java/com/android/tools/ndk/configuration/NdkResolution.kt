/*
 * Picks the highest Revision in a map of NDK directories and exposes that entry's version and
 * folder.
 */
package com.android.tools.ndk.configuration

import com.android.repository.Revision
import java.io.File

class NdkResolution(
    val ndks: Map<Revision, File>,
) {

    val version = ndks.maxByOrNull { it.key }!!.key
    /**
     * This repeats the same max search as version, so folder always matches version.
     */
    val folder = ndks.maxByOrNull { it.key }!!.value

    init {
        check(ndks.isNotEmpty())
    }

}
