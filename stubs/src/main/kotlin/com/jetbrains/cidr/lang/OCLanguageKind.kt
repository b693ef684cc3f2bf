// Stand-in for the C/C++ language support's language kinds.
package com.jetbrains.cidr.lang

enum class OCLanguageKind { C, CPP, OBJ_C, OBJ_CPP }
