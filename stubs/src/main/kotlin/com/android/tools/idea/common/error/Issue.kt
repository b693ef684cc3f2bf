// Stand-in for the host's designer issues: a summary, a description, the failure behind it and where it comes from.
package com.android.tools.idea.common.error

class IssueSource(val displayText: String)

open class Issue(val summary: String, val description: String, val throwable: Throwable? = null, val source: IssueSource = IssueSource(""))
