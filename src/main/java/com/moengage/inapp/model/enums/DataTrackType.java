/*
 * Tracking kinds; setValue throws for any name other than EVENT or USER_ATTRIBUTE.
 */
package com.moengage.inapp.model.enums;

public enum DataTrackType {
    EVENT, USER_ATTRIBUTE;

    public static DataTrackType setValue(String value) {
        return valueOf(value);
    }
}
