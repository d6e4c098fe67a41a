package com.moengage.inapp.internal

import android.os.Looper
import com.moengage.core.internal.initialisation.CoreHost
import com.moengage.core.internal.model.InitConfig
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.listeners.SuccessCallback
import com.moengage.inapp.MoEInAppHelper
import com.moengage.inapp.model.SelfHandledCampaignData
import com.moengage.stubs.server.CampaignServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * J17: the meta sync an initialised instance runs, against the campaign server stand-in, and with no
 * server running.
 */
@RunWith(RobolectricTestRunner::class)
class MetaSyncTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = CampaignServer.start(File(javaClass.getResource("/campaign-server/two-campaigns.json")!!.toURI()), out = null)

    private fun initialise(baseUrl: String): SdkInstance =
        CoreHost.initialise(context, InitConfig("sync-${System.nanoTime()}", baseUrl), false).also { sdkInstance ->
            CoreHost.onAppForeground(context)
            repeat(4) {
                val latch = CountDownLatch(1)
                sdkInstance.taskHandler.submitRunnable { latch.countDown() }
                latch.await(10, TimeUnit.SECONDS)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }

    @Test
    fun syncStoresTheServersCampaigns() {
        val sdkInstance = initialise(server.baseUrl)
        server.stop()
        assertEquals(listOf("/v1/inapp/meta"), server.received.map { it.path })
        val stored = InAppInstanceProvider.getRepositoryForInstance(context, sdkInstance).getAllCampaigns()
        assertEquals(setOf("c1", "c2"), stored.map { it.campaignId }.toSet())
        assertTrue(InAppInstanceProvider.getControllerForInstance(sdkInstance).isMetaSyncSuccessful())
    }

    @Test
    fun aServerThatIsNotRunningFailsTheSync() {
        server.stop()
        val sdkInstance = initialise(server.baseUrl)
        assertFalse(InAppInstanceProvider.getControllerForInstance(sdkInstance).isMetaSyncSuccessful())
        val answered = CountDownLatch(1)
        var data: SelfHandledCampaignData? = null
        MoEInAppHelper.getInstance().getSelfHandledInApp(context, sdkInstance.instanceMeta.instanceId, SuccessCallback {
            data = it
            answered.countDown()
        })
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(answered.await(5, TimeUnit.SECONDS))
        assertNull(data)
    }
}
