/*
 * Offers a Kotlin-only transform that asks the model to write a PreviewParameterProvider with
 * sample data, plus a @Preview function, for a composable. The flag check runs before the
 * inherited enablement and visibility logic, so that logic is reached only while the flag is on. A
 * fixed preamble and prefix are used whatever the project or language.
 */
package com.android.studio.ml.bot.action.transform

import com.android.studio.ml.bot.StudioBotFlags
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project

private const val PREAMBLE = """
You can inject sample data for Composables, so the previews don't render empty and use realistic information.

For example, if you have a `@Composable` that takes as input user information like this:

```
@Composable
fun UserProfile(user: User) {
    /** Code that renders a user profile */
}
```

You can generate multiple previews of this by annotating the parameter with @PreviewParameter. For the example above, the code would look like:

```
@Preview
@Composable
fun UserProfilePreview(
    @PreviewParameter(UserPreviewParameterProvider::class) user: User
) {
    UserProfile(user)
}

class UserPreviewParameterProvider : PreviewParameterProvider<User> {
    override val values = sequenceOf(
        User(name = "John", surname = "Doe", age = 20),
        User(name = "Jane", surname = "Doe", age = 30),
    )
}
```

"""

/**
 * Asks for at least two samples, matching the two values in the preamble example.
 */
private const val PROMPT_PREFIX = """Generate a PreviewParameterProvider with at least two pieces of sample data for the following composable and include the code for the @Preview function. Use real world values, not simple placeholders."""

// Enabled and visible only when the sample data generation flag is on.
class GenerateComposeSampleDataAction : TransformCodeAction() {

  override fun isEnabled(e: AnActionEvent): Boolean {
    return when {
      !StudioBotFlags.isComposeSampleDataGenerationEnabled() -> false
      else -> super.isEnabled(e)
    }
  }

  override fun isVisible(e: AnActionEvent): Boolean {
    return when {
      !StudioBotFlags.isComposeSampleDataGenerationEnabled() -> false
      else -> super.isVisible(e)
    }
  }

  override fun getPreamble(language: MimeType) = PREAMBLE

  override fun getQueryPrefix(project: Project, language: MimeType) = PROMPT_PREFIX

  /**
   * Plain equality with MimeType.KOTLIN, unlike the isKotlin helper the other transform actions
   * call.
   */
  override fun isSupportedLanguage(project: Project, language: MimeType) = language == MimeType.KOTLIN

  /**
   * Reports this action as an append action, unlike the other transforms here, which keep the
   * inherited setting.
   */
  override fun isAppendAction() = true
}
