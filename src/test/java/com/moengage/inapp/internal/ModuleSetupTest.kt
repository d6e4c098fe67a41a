package com.moengage.inapp.internal

import com.moengage.core.internal.initialisation.CoreHost
import com.moengage.core.internal.model.InitConfig
import com.moengage.core.internal.model.ModuleInfo
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.Notifier
import com.moengage.core.internal.notifier.appstate.AppState
import com.moengage.core.internal.notifier.appstate.AppStateData
import com.moengage.stubs.server.CampaignServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * The core loads the module by name, asks it for its module info (J12) and sets it up (issue 3): its
 * state observer is registered, so the states the core notifies reach the module.
 */
@RunWith(RobolectricTestRunner::class)
class ModuleSetupTest {
    private val server = CampaignServer.start(File("example/campaigns.json"), out = null)
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun stop() = server.stop()

    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(condition())
    }

    /** Initialises [appId] and brings the app to the foreground: the module syncs its campaigns. */
    private fun initialiseAndOpen(appId: String): SdkInstance {
        val sdkInstance = CoreHost.initialise(context, InitConfig(appId, server.baseUrl), false)
        Notifier.notifyAppState(sdkInstance, AppStateData(AppState.APP_FOREGROUND, true))
        waitUntil { InAppInstanceProvider.getCacheForInstance(sdkInstance).generalCampaign.isNotEmpty() }
        return sdkInstance
    }

    @Test
    fun initialiseSetsTheModuleUpThroughItsHandler() {
        initialiseAndOpen("setup-app")
        assertTrue(CoreHost.inAppHandler is InAppHandlerImpl)
        assertEquals(listOf(ModuleInfo("inapp", "10.0.0")), CoreHost.moduleInfo)
        assertTrue(server.received("meta").any { "setup-app" in it.toString() })
        // The meta request names the module's version, as the stats request does.
        assertTrue(server.received.any { it.path.endsWith("/meta") && "inapp_version=10.0.0" in it.query!! })
    }
}
