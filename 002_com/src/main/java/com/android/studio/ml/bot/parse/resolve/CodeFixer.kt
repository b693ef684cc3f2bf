package com.android.studio.ml.bot.parse.resolve

import androidx.compose.runtime.internal.StabilityInferred
import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

/**
 * CodeFixer is an abstract class defining the flow for generating code fixes. Subclasses are free to override any of
 * the methods as needed to customize the behavior for the appropriate language, but these are the essential methods:
 * - [getQualificationsAndPackages]
 * - [chooseBestQualification]
 * - [doFixes]
 */
@StabilityInferred(parameters = 0)
abstract class CodeFixer(val project: Project, val context: PsiElement) {
  abstract val language: Language

  /** Generates diffs for the given PsiElement based on its annotated unresolved references and packages. */
  fun fixUp(psiFragment: PsiElement): FixResult {
    // Subclasses annotate the fragment once; every pass below reads from this result.
    val qualificationsAndPackages = getQualificationsAndPackages(psiFragment)
    val unprocessedQualifications = qualificationsAndPackages.qualifications.toMutableMap()
    // A copy, so packages recorded from chosen entries below never change the set returned by the
    // subclass.
    val seenPackages = qualificationsAndPackages.packages.toMutableSet()

    // Starts false so the first pass always runs.
    var optimalSolution = false
    val chosenQualifications = mutableMapOf<PsiElement, QualificationEntry>()

    var iterations = 0
    // Stops when a full pass chooses nothing new, or after at most five passes, whichever comes
    // first.
    while (!optimalSolution && ++iterations <= 5) {
      // Reset to true each pass; any new choice below flips it back, forcing another pass.
      optimalSolution = true
      for ((data, qualificationEntries) in unprocessedQualifications) {
        // An element keeps the first entry chosen for it and is never revisited; elements with no
        // candidates are skipped.
        if (!chosenQualifications.keys.contains(data) && qualificationEntries.isNotEmpty()) {
          // Walk the priorities upwards, starting just below the highest one.
          var priority = -1
          // Tries each priority value in turn, from -1 upwards, stopping at the first one that
          // yields a choice.
          while (true) {
            // Keep looking through less-likely priorities only if absolutely necessary.
            val entries = qualificationEntries.filter { it.priority == priority }
            if (entries.isEmpty()) {
              // Gaps in the priority values are stepped over; the walk ends only once no entry has
              // a higher priority value.
              if (qualificationEntries.none { it.priority > priority }) {
                break
              }
            }
            else {
              // If nothing fits at this priority, this falls through to try the next priority
              // value.
              val entry = chooseBestQualification(entries, seenPackages)
              if (entry != null) {
                chosenQualifications[data] = entry
                // Later choices can see this package, so an element left unresolved in this pass
                // may resolve in the next one.
                seenPackages.add(entry.importData.importedItemPackageName)

                // Keep iterating until we're either resolving everything or don't have any further changes.
                optimalSolution = false
                break
              }
            }
            priority++
          }
        }
      }
    }
    // Elements never chosen are simply absent from the map passed on.
    return doFixes(psiFragment, chosenQualifications)
  }

  /**
   * Annotates [fragment] with the data a CodeFixer needs to generate and apply fixes.
   *
   * @param fragment The code fragment to annotate.
   *
   * @return The possible qualifications per PsiElement and the packages involved.
   */
  protected abstract fun getQualificationsAndPackages(fragment: PsiElement): QualificationsAndPackages

  /**
   * Chooses the best option from the given set of [options].
   *
   * @param options A non-empty list of options for a single reference.
   * @param packages The set of package names seen so far.
   *
   * @return The QualificationEntry representing the best possible resolution for the given reference, or null if
   * none fits.
   */
  protected abstract fun chooseBestQualification(options: List<QualificationEntry>, packages: Set<String>): QualificationEntry?

  /**
   * Iterates over all the [QualificationEntry] values from [qualifications] and applies them to
   * the changes necessary in the code fragment. Also appends any necessary imports onto the end of the code fragment.
   *
   * @param fragment The code fragment to be modified.
   * @param qualifications A map of PsiElements to the [QualificationEntry] chosen to resolve the reference.
   * @param specialImports Additional special imports that should always be included. Defaults to
   * [getSpecialImports] but can be overridden.
   */
  protected abstract fun doFixes(fragment: PsiElement, qualifications: Map<out PsiElement, QualificationEntry>, specialImports: List<String> = getSpecialImports(fragment)): FixResult

  /**
   * Returns special imports that should always be included in the new code. Empty by default.
   */
  protected open fun getSpecialImports(fragment: PsiElement): List<String> = emptyList()

  /**
   * Collection of qualifications by PsiElement and packages involved as an output of [getQualificationsAndPackages].
   *
   * @param qualifications A map of PsiElements to QualificationEntries representing all potential qualifications that
   *                       could be used to resolve that reference.
   * @param packages A set of package names imported in the code fragment.
   */
  protected data class QualificationsAndPackages(
    val qualifications: Map<out PsiElement, List<QualificationEntry>>,
    val packages: MutableSet<String>
  )

  /**
   * A data structure representing a single possible resolution for an unresolved reference.
   *
   * @param range The range of text that would be complete and fully qualified if this entry is used.
   * @param importData The ImportData representing the item that we would be importing to resolve the reference.
   * @param priority The priority of this entry compared to others. Lower is higher.
   * @param addImport Whether the import is required to fully resolve the reference or if the reference can be resolved
   * in-place with "qualifyInPlace" below.
   * @param qualifyInPlace Whether the import can be resolved in-place, i.e. if this range would be complete and fully
   * qualified. This can be false in some cases (like Java BuiltInNames, where methods can be imported individually),
   * this may be true for example where the full reference needs to be qualified and the resolution would just be an
   * import add.
   */
  data class QualificationEntry(
    val range: TextRange,
    val importData: ImportData,
    val priority: Int,
    val addImport: Boolean,
    val qualifyInPlace: Boolean,
  )

  /**
   * The output of [doFixes], which is just the new text to be applied along with a map of [TextRange] to the new
   * text that should be replaced at that range. [dependencies] is a list of FQ artifact names that correspond to the
   * [ImportData.artifact] values for the dependencies required by the new code.
   */
  data class FixResult(val fixedText: String, val dependencies: List<String>, val diffs: Map<TextRange, String>)
}
