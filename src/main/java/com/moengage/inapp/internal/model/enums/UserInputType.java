/*
 * Lists the kinds of user input; only a rating is defined.
 */
package com.moengage.inapp.internal.model.enums;

public enum UserInputType {
    RATING;
}
