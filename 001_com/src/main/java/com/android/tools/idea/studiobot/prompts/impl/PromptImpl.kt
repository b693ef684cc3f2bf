/*
 * Holds a prompt's messages, plus optional functions and a calling mode; omitted arguments mean no
 * functions and automatic calling.
 */
package com.android.tools.idea.studiobot.prompts.impl

import com.android.tools.idea.studiobot.prompts.Prompt

import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
data class PromptImpl(
  override val messages: List<Prompt.Message>,
  override val functions: List<Prompt.Function> = emptyList(),
  override val functionCallingMode: Prompt.FunctionCallingMode = Prompt.FunctionCallingMode.AUTO,
) : Prompt
