/*
 * Lists the error kinds for a remote provider's URL field: empty or invalid.
 */
package com.android.studio.ml.backends.settings

import com.android.studio.ml.templates.modelproviders.data.ValidationError

enum class RemoteValidationError : ValidationError { EmptyProviderUrl, InvalidUrl }
