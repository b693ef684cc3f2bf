// Stand-in for the host's line diff, whose change record the core's document events build.
package com.intellij.util.diff

class Diff {
  class Change(val line0: Int, val line1: Int, val deleted: Int, val inserted: Int, val link: Change?)
}
