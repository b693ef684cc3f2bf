package com.android.studio.ml

/**
 * The interface defined to submit privacy opt out actions, showing privacy opt out dialog etc.
 */
interface PrivacyOptOutSubmitter {

    /**
     * Show a privacy policy opt out dialog.
     */
    fun showPrivacyOptOutDialog()

    /**
     * Whether the component should be shown in the status bar or not.
     */
    fun shouldShowPrivacyDialogInStatusBar(): Boolean

    companion object {
        /**
         * Returns a [PrivacyOptOutSubmitter] for the [ModelProvider].
         */
        val instance: PrivacyOptOutSubmitter?
            get() {
                // The active provider is looked up on each access, so this follows provider
                // switches. It is null when that provider offers no submitter.
                return ModelProvider.activeModelProvider().getPrivacyOptOutSubmitter()
            }
    }

}
