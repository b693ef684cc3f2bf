package com.android.studio.ml.bot.action.transform

/** The system message override. */
private const val SYSTEM_PROMPT_OVERRIDE = "aida.generate.system.prompt"
