/*
 * Maps a name to LEFT or RIGHT; unknown or null names yield RIGHT.
 */
package com.moengage.inapp.model.enums;

public enum ClosePosition {
    LEFT, RIGHT;

    public static ClosePosition setValue(String value) {
        try {
            return valueOf(value);
        } catch (Exception e) {
            return RIGHT;
        }
    }
}
