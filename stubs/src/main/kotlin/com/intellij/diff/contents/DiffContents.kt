// Stand-in for the host's diff contents: a side of a diff, here a document.
package com.intellij.diff.contents

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileTypes.FileType

interface DiffContent

class DocumentContent(val document: Document, val contentType: FileType? = null) : DiffContent
