// Stand-in for the host's build-output file position: a type only.
package com.intellij.build

class FilePosition
