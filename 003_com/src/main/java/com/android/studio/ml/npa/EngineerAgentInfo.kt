package com.android.studio.ml.npa

import com.google.aiplugin.agents.LlmAgent

/** An engineer agent: its [name], what it does ([description]) and the agent that runs it. */
data class EngineerAgentInfo(val name: String, val description: String, val llmAgent: LlmAgent)
