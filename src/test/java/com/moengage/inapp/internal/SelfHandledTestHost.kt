package com.moengage.inapp.internal

import android.app.Activity
import android.os.Looper
import com.moengage.core.internal.initialisation.CoreHost
import com.moengage.core.internal.model.InitConfig
import com.moengage.core.internal.model.SdkInstance
import com.moengage.inapp.internal.model.SyncType
import com.moengage.stubs.server.CampaignServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * One SDK instance of the in-app module against a campaign server serving [campaigns] (the
 * "campaigns" list of the server's file), for the tests of the self-handled, triggered, push and
 * test in-app jobs.
 */
internal class SelfHandledTestHost(campaigns: String) {
    val context = RuntimeEnvironment.getApplication()
    val server: CampaignServer = CampaignServer.start(
        File.createTempFile("campaigns", ".json").apply { writeText("""{"campaigns": [$campaigns]}"""); deleteOnExit() },
        out = null
    )
    val sdkInstance: SdkInstance = CoreHost.initialise(context, InitConfig("selfhandled-${counter++}", server.baseUrl), false)
    val controller get() = InAppInstanceProvider.getControllerForInstance(sdkInstance)
    val repository get() = InAppInstanceProvider.getRepositoryForInstance(context, sdkInstance)
    val cache get() = InAppInstanceProvider.getCacheForInstance(sdkInstance)
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    init {
        CoreHost.onActivityCreated(activity)
        CoreHost.onActivityStarted(activity)
        CoreHost.onActivityResumed(activity)
    }

    fun syncMeta() = onTaskThread { controller.syncInAppMeta(context, SyncType.IMMEDIATE) }

    /**
     * Runs [block] on the instance's task thread and waits for every job queued before it.
     */
    fun onTaskThread(block: () -> Unit = {}) {
        val done = CountDownLatch(1)
        sdkInstance.taskHandler.submitRunnable { block(); done.countDown() }
        check(done.await(10, TimeUnit.SECONDS)) { "task thread timed out" }
    }

    /**
     * Waits until [value] gives a non-null result, running the main looper meanwhile.
     */
    fun <T : Any> await(value: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(20)
        }
        error("condition not met in time")
    }

    fun stop() {
        CoreHost.onActivityStopped(activity)
        server.stop()
    }

    companion object {
        private var counter = 0

        /**
         * One campaign of the server's file: [meta] adds to the meta of a live, never shown
         * campaign of [templateType]; [extra] adds to the campaign (segment, control group).
         */
        fun campaign(
            id: String,
            templateType: String = "SELF_HANDLED",
            priority: Int = 10,
            meta: String = "",
            extra: String = ""
        ) = """
            {"meta": {"campaign_id": "$id", "campaign_name": "Name $id", "expiry_time": 4102444800, "updated_time": 1700000000,
              "display": {"delay": 0}, "template_type": "$templateType",
              "delivery": {"priority": $priority, "fc_meta": {"ignore_global_delay": true, "count": 0, "delay": 0}},
              "campaign_context": {"cid": "${id}_ctx"}, "inapp_type": "NATIVE", "orientations": ["PORTRAIT", "LANDSCAPE"],
              "status": "ACTIVE" $meta},
             "payload": {"campaign_name": "Name $id", "template_type": "$templateType", "inapp_type": "NATIVE",
              "campaign_context": {"cid": "${id}_ctx"}, "orientations": ["PORTRAIT", "LANDSCAPE"],
              "payload": "{\"offer\":\"$id\"}"} $extra}
        """.trimIndent()
    }
}
