// Stand-in for the host's template registry: the project templates the new-project wizard offers.
package com.android.tools.idea.npw.template

import com.android.tools.idea.wizard.template.Template

object TemplateResolver {
  fun getAllTemplates(): List<Template> = listOf(Template.NoActivity, Template.EmptyActivity)
}
