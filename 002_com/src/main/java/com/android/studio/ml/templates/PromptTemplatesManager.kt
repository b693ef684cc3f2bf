/*
 * Defines the upper bound on the length of a prompt template name.
 */
package com.android.studio.ml.templates

const val MAX_TEMPLATE_NAME_LENGTH = 200
