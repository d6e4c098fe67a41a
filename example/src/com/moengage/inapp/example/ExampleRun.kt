/*
 * Starts the example under Robolectric: the campaign server stand-in serves the campaigns file,
 * then the command file runs against the library (see Commands), and the server's record is
 * printed at the end. Files: -Dexample.commands (default example/demo.txt) and
 * -Dexample.campaigns (default example/campaigns.json). Native graphics, so that screenshots show
 * the in-app as drawn; the media decoder stand-in (MediaDecoder). -Dexample.tv=true runs it as a TV:
 * the television UI mode.
 */
package com.moengage.inapp.example

import com.moengage.stubs.device.MediaDecoder
import com.moengage.stubs.server.CampaignServer
import android.app.UiModeManager
import android.content.res.Configuration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [MediaDecoder::class])
class ExampleRun {

    @Test
    fun run() {
        if (System.getProperty("example.tv") == "true") {
            RuntimeEnvironment.setQualifiers("+television")
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(UiModeManager::class.java))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
            say("running as a TV: television UI mode")
        }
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
