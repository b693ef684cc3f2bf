// Stand-in for the host's CharSequenceReader: a reader of a char sequence's text.
package com.intellij.util.text

import java.io.StringReader

class CharSequenceReader(text: CharSequence) : StringReader(text.toString())
