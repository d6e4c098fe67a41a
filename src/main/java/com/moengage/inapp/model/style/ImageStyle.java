/*
 * Extends the base in-app style with a border and the image's real height and width, passing the
 * base style to the parent constructor.
 */
package com.moengage.inapp.model.style;

import com.moengage.inapp.model.Border;

public class ImageStyle extends InAppStyle {
    public final Border border;
    public final double realHeight;
    public final double realWidth;


    public ImageStyle(InAppStyle inAppStyle, Border border, double realHeight, double realWidth) {
        super(inAppStyle);
        this.border = border;
        this.realHeight = realHeight;
        this.realWidth = realWidth;
    }

    @Override
    public String toString() {
        // Lists its own fields first, then the inherited height, width, margin, padding and
        // display.
        return "ImageStyle{" +
                "border=" + border +
                ", realHeight=" + realHeight +
                ", realWidth=" + realWidth +
                ", height=" + height +
                ", width=" + width +
                ", margin=" + margin +
                ", padding=" + padding +
                ", display=" + display +
                '}';
    }
}
