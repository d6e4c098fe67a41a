/*
 * Wraps a string-keyed map of HTML assets and gives it a readable toString.
 */
package com.moengage.inapp.internal.model

internal class HtmlMeta(val assets: Map<String, String>) {

    override fun toString(): String {
        return "HtmlMeta(assets=$assets)"
    }
}
