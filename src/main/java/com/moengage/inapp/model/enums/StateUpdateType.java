/*
 * Two kinds of state update, SHOWN and CLICKED, with no parsing helper.
 */
package com.moengage.inapp.model.enums;

public enum StateUpdateType {
    SHOWN, CLICKED
}
