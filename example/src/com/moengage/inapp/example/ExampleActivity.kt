/*
 * The example app's one screen. Like an app's launcher, it initialises the core (here the core
 * stand-in) before its own onCreate, so the in-app module sees this activity's whole lifecycle;
 * recreated after a rotation, it does not initialise again.
 * Its "Add to cart" button tracks an event, as an app would.
 */
package com.moengage.inapp.example

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.moengage.core.internal.initialisation.CoreHost
import org.json.JSONObject

class ExampleActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        val appId = intent.getStringExtra(EXTRA_APP_ID)
        val baseUrl = intent.getStringExtra(EXTRA_BASE_URL)
        if (savedInstanceState == null && appId != null && baseUrl != null) {
            say("CoreHost.initialise($appId, $baseUrl)")
            CoreHost.initialise(this, appId, baseUrl)
        }
        super.onCreate(savedInstanceState)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { text = "Example shop" })
            addView(Button(context).apply {
                text = "Add to cart"
                setOnClickListener {
                    say("host: track added_to_cart")
                    CoreHost.trackEvent(context, "added_to_cart", JSONObject().put("price", 120))
                }
            })
        })
    }

    companion object {
        const val EXTRA_APP_ID = "appId"
        const val EXTRA_BASE_URL = "baseUrl"
    }
}

/** One line of the example's own output. */
fun say(line: String) {
    synchronized(System.out) { println("example> $line") }
}
