// Stand-in for the host's exception for texts too big to diff, which the core's document events name.
package com.intellij.util.diff

class FilesTooBigForDiffException : Exception()
