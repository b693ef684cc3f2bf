// Stand-in for the host's NlsSafe: marks a string that needs no translation.
package com.intellij.openapi.util

annotation class NlsSafe
