/*
 * Widget or container kind; setValue throws on names that aren't exact constants.
 */
package com.moengage.inapp.model.enums;

public enum WidgetType {
    WIDGET, CONTAINER;

    public static WidgetType setValue(String value) {
        return WidgetType.valueOf(value);
    }
}
