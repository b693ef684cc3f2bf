package com.google.aiplugin.agents

/** A tool that hands the model's call to another agent; an agent offers and runs it as it does any [Tool]. */
interface AgentTool<Args : Any> : Tool<Args>
