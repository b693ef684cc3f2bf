/*
 * The outcome a permission's state gives a request: approve or deny.
 */
package com.google.aiplugin.agents.permissions

enum class PermissionDecision { APPROVED, DENIED }
