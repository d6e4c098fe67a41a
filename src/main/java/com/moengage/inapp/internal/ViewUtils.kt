/*
 * View helpers shared by the in-app widgets: image and GIF loading through Glide (which is
 * optional for the app, so its presence is checked first), measuring a view's natural size and
 * marking a view for screen readers.
 */
package com.moengage.inapp.internal

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import androidx.core.view.ViewCompat
import com.bumptech.glide.Glide
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.ViewDimension
import com.moengage.core.internal.utils.postOnMainThread
import com.moengage.inapp.internal.engine.builder.BorderTransformation
import com.moengage.inapp.internal.model.Border
import java.io.File

private const val TAG = "${MODULE_TAG}ViewUtils"

/**
 * True when the Glide classes that image and GIF widgets need are on the class path.
 */
internal fun hasRequiredGlideClasses(): Boolean {
    return try {
        Class.forName("com.bumptech.glide.Glide")
        Class.forName("com.bumptech.glide.load.resource.gif.GifDrawable")
        true
    } catch (t: Throwable) {
        false
    }
}

/**
 * Loads [image] (a [Bitmap] or a [File]) into [imageView] with the rounded corners and stroke of
 * [border]. Glide has to be driven from the main thread, so the load is posted there.
 */
internal fun loadImage(
    context: Context,
    sdkInstance: SdkInstance,
    imageView: ImageView,
    image: Any,
    border: Border?,
    densityScale: Float,
    isGif: Boolean
) {
    postOnMainThread {
        try {
            sdkInstance.logger.log { "$TAG loadImage() : isGif: $isGif" }
            val requestManager = Glide.with(context)
            val requestBuilder = if (isGif) requestManager.asGif() else requestManager.asBitmap()
            requestBuilder.load(image)
                .transform(BorderTransformation(border, densityScale))
                .into(imageView)
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.ERROR, t) { "$TAG loadImage() : " }
        }
    }
}

/**
 * Plays the GIF in [gifFile] in [imageView]; the load runs on the main thread.
 */
internal fun loadGifOnMainThread(
    sdkInstance: SdkInstance,
    context: Context,
    imageView: ImageView,
    gifFile: File,
    border: Border?,
    densityScale: Float
) {
    loadImage(context, sdkInstance, imageView, gifFile, border, densityScale, true)
}

/**
 * Measures [view] with no limit from a parent and returns the size it asks for.
 */
internal fun getUnspecifiedViewDimension(view: View): ViewDimension {
    view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
    return ViewDimension(view.measuredWidth, view.measuredHeight)
}

/**
 * Lets screen readers stop on this view (API 28 and later; a no-op before).
 */
internal fun View.setScreenReaderFocusable() {
    ViewCompat.setScreenReaderFocusable(this, true)
}
