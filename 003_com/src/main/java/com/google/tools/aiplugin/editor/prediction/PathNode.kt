package com.google.tools.aiplugin.editor.prediction

/** A point ([x] in the old list, [y] in the new) on a diff path, linked back to the point before it. */
class PathNode(val x: Int, val y: Int, val previousPath: PathNode?)
