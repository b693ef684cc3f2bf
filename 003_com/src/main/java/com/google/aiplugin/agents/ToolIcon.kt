package com.google.aiplugin.agents

/** How a tool or a permission is shown to the user. */
interface ToolIcon

enum class BasicToolIcon : ToolIcon { READ, EDIT, DELETE, EXECUTE, SEARCH, WEB }
