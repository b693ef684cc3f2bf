package com.android.tools.ndk.cmake

import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.PsiReference
import com.intellij.psi.search.searches.ReferencesSearch
import com.intellij.util.Processor

/**
 * A search for references to a CMake file, enabled only when CMake support is enabled for the project.
 */
class CMakeFileReferencesSearch : com.jetbrains.cmake.psi.CMakeFileReferencesSearch() {

    override fun execute(
        queryParameters: ReferencesSearch.SearchParameters,
        consumer: Processor<in PsiReference>
    ): Boolean {
        val element = queryParameters.elementToSearch
        // Returning true lets the search go on without reporting anything. Non-file elements and
        // disabled projects get no CMake references.
        return if (element !is PsiFileSystemItem || !cmakeSupportEnabledForProject(element.getProject())) true else super.execute(
            queryParameters, consumer
        )
    }
}
