/*
 * Starts the example under Robolectric: the campaign server stand-in serves the campaigns file,
 * then the command file runs against the library (see Commands), and the server's record is
 * printed at the end. Files: -Dexample.commands (default example/demo.txt) and
 * -Dexample.campaigns (default example/campaigns.json). Native graphics, so that screenshots show
 * the in-app as drawn.
 */
package com.moengage.inapp.example

import com.moengage.stubs.server.CampaignServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleRun {

    @Test
    fun run() {
        val commands = File(System.getProperty("example.commands") ?: "example/demo.txt")
        val campaigns = File(System.getProperty("example.campaigns") ?: "example/campaigns.json")
        val server = CampaignServer.start(campaigns)
        say("campaign server serves ${campaigns.path} at ${server.baseUrl}")
        try {
            Commands(server.baseUrl).run(commands)
        } finally {
            val received = synchronized(server.received) { server.received.toList() }
            say("campaign server received ${received.size} request(s)")
            // Delivery stats and test in-app events are printed whole: they are what the run tracked.
            val whole = listOf("/stats", "/test-events")
            received.forEach { r -> say("  ${r.path} ${r.body.toString().let { b -> if (b.length > 160 && whole.none { r.path.endsWith(it) }) b.take(160) + "..." else b }}") }
            server.stop()
        }
    }
}
