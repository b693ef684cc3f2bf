package com.android.studio.ml

/** Something a query refers to, of a [category], named [shortName] in the query. */
abstract class QueryReference(val category: Category, val shortName: String) {
  enum class Category { FILES, TOOLS }
}
