/*
 * Declares a fragment-hosting activity whose only added behavior is logging a message after the
 * framework's destroy handling runs.
 */
package com.moengage.inapp.internal.activity

import androidx.fragment.app.FragmentActivity
import com.moengage.core.internal.logger.Logger
import com.moengage.inapp.internal.MODULE_TAG

class MoEInAppActivity : FragmentActivity() {

    private val tag = "${MODULE_TAG}MoEInAppActivity"

    override fun onDestroy() {
        super.onDestroy()
        Logger.print { "$tag onDestroy() : Destroying activity." }
    }
}
