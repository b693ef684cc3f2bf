package com.android.tools.ndk.configuration

import com.jetbrains.cidr.lang.OCLanguageKind

/** The language of a C, C++, Objective-C or Objective-C++ source by its file name's extension; null for a header or another file. */
fun cxxLanguageKindFromFilename(name: String): OCLanguageKind? = when (name.substringAfterLast('.', "").lowercase()) {
  "c" -> OCLanguageKind.C
  "cc", "cp", "cpp", "cxx", "c++" -> OCLanguageKind.CPP
  "m" -> OCLanguageKind.OBJ_C
  "mm" -> OCLanguageKind.OBJ_CPP
  else -> null
}
