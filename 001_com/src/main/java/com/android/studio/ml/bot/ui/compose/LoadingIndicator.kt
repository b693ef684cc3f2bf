package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.jewel.ui.component.CircularProgressIndicator

/** A spinner in the middle of the space it is given. */
@Composable
fun LoadingIndicator(modifier: Modifier = Modifier) =
  Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
