package com.moengage.inapp.model

import android.app.Activity

/**
 * Model to represent an InApp shown on or dismissed from an activity.
 *
 * @param activity the activity the InApp is shown on.
 * @param data campaign and account data of the InApp. Reference [InAppBaseData].
 */
class InAppData(val activity: Activity, val data: InAppBaseData) {
    override fun toString(): String = "InAppData(activity=${activity.javaClass.name}, data=$data)"
}
