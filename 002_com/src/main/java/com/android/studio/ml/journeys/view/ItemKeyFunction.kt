/*
 * Adapts an (index, item) key lambda into an index-only function by fetching items[index] first.
 */
package com.android.studio.ml.journeys.view

/** Simple lazy key function implementation. */
class ItemKeyFunction(private val key: (index: Int, item: Any) -> Any, private val items: List<Any>) :
  Function1<Int, Any> {
  override fun invoke(index: Int): Any {
    return key(index, items[index])
  }
}
