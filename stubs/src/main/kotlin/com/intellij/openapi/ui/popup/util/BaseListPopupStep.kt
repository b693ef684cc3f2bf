// Stand-in for the host's BaseListPopupStep: a titled list of values for a list popup.
package com.intellij.openapi.ui.popup.util

import com.intellij.openapi.ui.popup.PopupStep

open class BaseListPopupStep<T>(val title: String?, val values: List<T>) : PopupStep<T> {
  open fun getTextFor(value: T?): String = value.toString()
  open fun onChosen(selectedValue: T?, finalChoice: Boolean): PopupStep<*>? = PopupStep.FINAL_CHOICE
}
