package com.android.tools.idea.studiobot.prompts

/** A prompt made by the prompt builder, which checks what goes in it, and so safe to send to a model. */
typealias SafePrompt = Prompt
