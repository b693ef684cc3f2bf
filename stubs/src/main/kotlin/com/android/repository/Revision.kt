// Stand-in for the SDK's revision numbers, ordered by major, minor and micro number.
package com.android.repository

data class Revision(val major: Int, val minor: Int = 0, val micro: Int = 0) : Comparable<Revision> {
  override fun compareTo(other: Revision) = compareValuesBy(this, other, Revision::major, Revision::minor, Revision::micro)
  override fun toString() = "$major.$minor.$micro"
}
