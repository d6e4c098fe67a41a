/*
 * View kinds; setValue needs the exact constant name, else valueOf throws.
 */
package com.moengage.inapp.model.enums;

public enum ViewType {
    BUTTON, TEXT, IMAGE, RATING, CLOSE_BUTTON;

    public static ViewType setValue(String value) {
        return ViewType.valueOf(value);
    }
}
