package com.android.studio.ml.aida

/** Prompts the chat offers the user to try. */
val sampleQueries = listOf(
  "How do I show a list of items in a RecyclerView?",
  "Write a Kotlin data class for a user with a name and an email address",
  "What is the difference between a Service and a WorkManager job?",
)

/** The prompts offered in the Compose tool window, the same ones. */
val sampleQueriesCompose = sampleQueries
