package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** The chat's loading spinner: the host's, whose frames are made on [dispatcher]. */
@Composable
fun CircularProgressIndicator(modifier: Modifier = Modifier, dispatcher: CoroutineDispatcher = Dispatchers.Default) =
  org.jetbrains.jewel.ui.component.CircularProgressIndicator(modifier, dispatcher)
