/*
 * Layout orientations; setValue throws for names other than HORIZONTAL or VERTICAL.
 */
package com.moengage.inapp.model.enums;

public enum Orientation {
    HORIZONTAL, VERTICAL;

    public static Orientation setValue(String value) {
        return Orientation.valueOf(value);
    }
}
