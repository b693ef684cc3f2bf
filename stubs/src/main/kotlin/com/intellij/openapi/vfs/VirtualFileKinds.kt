// Stand-in for the host's `VirtualFile.isFile` extension: a valid file that is not a directory.
package com.intellij.openapi.vfs

val VirtualFile.isFile: Boolean get() = isValid && !isDirectory
