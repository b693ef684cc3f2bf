package com.android.studio.ml.journeys.view

/** Simple lazy content type function implementation. */
class ItemContentTypeFunction(private val items: List<Any>) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? {
    // An out-of-range index throws. Returning null puts every item in one content type.
    items[index]
    return null
  }
}
