/*
 * Holds a follow-up refine query; an empty query makes construction throw
 * IllegalArgumentException.
 */
package com.android.studio.ml.editor

data class RefineContext(val query: String) {
  init {
    require(query.isNotEmpty()) { "Refine context cannot have empty query!" }
  }
}
