/*
 * setValue always yields CENTER, the only constant and also the fallback for anything else.
 */
package com.moengage.inapp.model.enums;

public enum TemplateAlignment {
    CENTER;

    public static TemplateAlignment setValue(String value) {
        try {
            return valueOf(value);
        } catch (Exception e) {
            return CENTER;
        }
    }
}
