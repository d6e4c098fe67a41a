/*
 * Shows the native campaigns of a JSON resource on a Robolectric activity through the instance's
 * view handler, then checks views, focus, animations, dismissal events and the module's visibility
 * flags. setUp initialises a core instance, clears the process-wide visible flag and starts an
 * activity through the CoreHost lifecycle. payload writes image and video files, puts their URIs
 * into the template, lets an edit lambda change the JSON and parses it with the library Parser.
 * show builds the view on the test thread or the task thread and adds it to the hierarchy, and
 * idle drains the task thread and then the main looper before the assertions.
 */
package com.moengage.inapp.internal

import android.app.Activity
import android.app.UiModeManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.initialisation.CoreHost
import com.moengage.core.internal.model.InitConfig
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.rest.ResponseSuccess
import com.moengage.core.internal.model.ResultSuccess
import com.moengage.inapp.internal.model.CampaignPayload
import com.moengage.inapp.internal.repository.InAppFileManager
import com.moengage.inapp.internal.repository.InAppGlobalCache
import com.moengage.inapp.internal.repository.remote.Parser
import com.moengage.inapp.internal.widgets.MoEVideoView
import com.moengage.inapp.internal.widgets.ratingbar.MoECustomRatingBar
import com.moengage.inapp.internal.widgets.ratingbar.MoERatingBar
import com.moengage.inapp.model.enums.InAppPosition
import com.bumptech.glide.load.resource.gif.GifDrawable
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The native in-apps of views-campaigns.json, built and shown on a Robolectric activity through
 * the view handler, the way the view builder and the rotation handler call it.
 */
@RunWith(RobolectricTestRunner::class)
class ViewHandlerTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var sdkInstance: SdkInstance
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        // A new core instance for each test, not shared with other tests.
        sdkInstance = CoreHost.initialise(app, InitConfig("views-test", "http://127.0.0.1:9"), false)
        // The visible flag is the process's; each test starts with none shown.
        InAppModuleManager.updateInAppVisibility(false)
        activity = startActivity()
    }

    /**
     * Runs created, started and resumed through CoreHost so the module knows the activity; the
     * rotation tests call it again for the new activity.
     */
    private fun startActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get().also {
        CoreHost.onActivityCreated(it)
        CoreHost.onActivityStarted(it)
        CoreHost.onActivityResumed(it)
    }

    /**
     * A getter, so every use looks up the controller of the current sdkInstance.
     */
    private val viewHandler get() = InAppInstanceProvider.getControllerForInstance(sdkInstance).viewHandler

    /** Campaign [id]'s payload as the server sends it, parsed by the library's parser. */
    private fun payload(id: String, gif: Boolean = false, edit: (JSONObject) -> Unit = {}): CampaignPayload {
        // Both files go to the cache directory; the nudge test also points a widget at banner.gif
        // by its path.
        val image = if (gif) {
            // A 1x1 GIF.
            File(app.cacheDir, "banner.gif").apply { writeBytes(Base64.getDecoder().decode("R0lGODlhAQABAIAAAP///wAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw==")) }
        } else {
            File(app.cacheDir, "banner.png").apply {
                // A 200 by 100 PNG filled with one colour, written at quality 100.
                outputStream().use { Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
        // IMAGE_URL and VIDEO_URL in the template become file URIs; the video file only holds
        // text, so the video test gives the shadow retriever its metadata.
        val text = javaClass.getResource("/campaign-server/views-campaigns.json")!!.readText()
            .replace("IMAGE_URL", image.toURI().toString())
            .replace("VIDEO_URL", File(app.cacheDir, "clip.mp4").apply { writeText("video") }.toURI().toString())
        // first throws NoSuchElementException when no campaign in the resource has that id.
        val campaign = JSONObject(text).getJSONArray("campaigns").let { list ->
            (0 until list.length()).map { list.getJSONObject(it) }.first { it.getJSONObject("meta").getString("campaign_id") == id }
        }
        // edit gets the campaign's payload object after campaign_id is set, so its changes reach
        // the parser; that object holds the nested payload that primaryStyle and widget reach
        // into.
        val json = campaign.getJSONObject("payload").put("campaign_id", id).also(edit)
        // The casts throw if parsing failed or returned another payload type.
        return (Parser(sdkInstance).campaignFromResponse(ResponseSuccess(json.toString())) as ResultSuccess).data as CampaignPayload
    }

    /** Shows [payload] on [on]; [onTaskThread]: built on the instance's task thread, as the view builder builds it. */
    private fun show(payload: CampaignPayload, on: Activity = activity, onTaskThread: Boolean = false) {
        var view: View? = null
        val build = { view = viewHandler.buildInApp(payload, getViewCreationMeta(on)) }
        // On the task thread, idle waits for the build job; otherwise the view is built on the
        // calling thread, and view!! fails if no view was built.
        if (onTaskThread) sdkInstance.taskHandler.execute(Job("build", false, build)).also { idle() } else build()
        viewHandler.addInAppToViewHierarchy(on, view!!, payload)
        idle()
    }

    private fun primaryStyle(json: JSONObject) = json.getJSONObject("payload").getJSONObject("primary_container").getJSONObject("style")

    private fun widget(json: JSONObject, index: Int) = json.getJSONObject("payload").getJSONArray("widgets").getJSONObject(index)

    /** Lets the instance's task thread and then the main thread run what is queued. */
    private fun idle() {
        val latch = CountDownLatch(1)
        sdkInstance.taskHandler.execute(Job("test", false) { latch.countDown() })
        // The wait ends after 10 seconds even if the latch job has not run; the timeout is not
        // checked.
        latch.await(10, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Depth-first search that checks the root before its children and returns the first view of
     * type that passes test, or null.
     */
    private fun <T : View> find(root: View, type: Class<T>, test: (T) -> Boolean = { true }): T? {
        if (type.isInstance(root) && test(type.cast(root)!!)) return type.cast(root)
        if (root is ViewGroup) (0 until root.childCount).forEach { i -> find(root.getChildAt(i), type, test)?.let { return it } }
        return null
    }

    private fun text(on: Activity = activity) =
        find(on.window.decorView, TextView::class.java) { it.text.toString() == "Hello from views" }

    /**
     * Counts only the events CoreHost has recorded so far; tests compare against a count taken
     * before they act.
     */
    private fun tracked(name: String) = CoreHost.trackedEvents.count { it.name == name }

    /** The pop-up's image, once Glide has loaded it off the main thread. */
    private fun loadedImage(): ImageView {
        val image = activity.window.decorView.findViewById<ImageView>(WIDGET_BASE_ID + 11)!!
        // Up to 50 waits of 100 ms, about 5 seconds, idling the main looper each time; if no
        // drawable comes, the image is still returned and the test's assertion fails.
        repeat(50) { if (image.drawable == null) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() } }
        return image
    }

    @Test
    fun popUpWithTextImageButtonAndCloseIsShown() {
        show(payload("v_popup"))
        val decor = activity.window.decorView
        assertNotNull(text())
        assertNotNull(find(decor, Button::class.java) { it.text.toString() == "Got it" })
        assertTrue(InAppModuleManager.isInAppVisible)
        assertNotNull(loadedImage().drawable)
        assertNotNull(decor.findViewById(WIDGET_BASE_ID + 1))
    }

    @Test
    fun entryAnimationShowsThePopUpAndTheBackKeyAnimatesItOut() {
        // Built on the task thread, with a slide-up entry and a fade-out exit.
        show(payload("v_popup") { primaryStyle(it).put("animation", JSONObject("""{"entry": "SLIDE_UP", "exit": "FADE_OUT"}""")) }, onTaskThread = true)
        val inApp = activity.window.decorView.findViewById<View>(CONTAINER_BASE_ID + 1)!!
        // The entry animation is kept so the animation left after the back key can be told apart
        // from it.
        val entry = inApp.animation!!
        activity.window.decorView.findFocus()!!.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        idle()
        assertNull(inApp.parent)
        assertTrue(inApp.animation != null && inApp.animation !== entry)
    }

    @Test
    fun minimisedGifNudgeGrowsByItsFullScreenButton() {
        show(payload("v_nudge", gif = true) {
            primaryStyle(it).put("display_size", "MINIMISED")
            // Puts an image widget with id 10 at index 1 of the widgets array, pointing at the GIF
            // with width 80.
            it.getJSONObject("payload").getJSONArray("widgets").put(1, JSONObject("""{"id": 10, "type": "IMAGE", "component": {"content":
                "${File(app.cacheDir, "banner.gif").toURI()}", "style": {"width": 80, "realHeight": 1, "realWidth": 1}}}"""))
        }, onTaskThread = true)
        val nudge = activity.window.decorView.findViewById<View>(CONTAINER_BASE_ID + 1)!!
        // The controls show as the nudge does; while minimised, only the full-screen button.
        find(nudge, ImageView::class.java) { it.isClickable && it.isShown }!!.performClick()
        // One second of main-looper time lets the resize finish before the height is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, nudge.layoutParams.height)
    }

    @Test
    fun onTvFocusStartsAtHasStartFocusFollowsTheNavigationAndGoingToBackgroundRemovesTheInAppsAndFreesTheNudgePosition() {
        // TV mode, so focus handling is active.
        shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        val autoDismissed = tracked(EVENT_IN_APP_AUTO_DISMISS)
        show(payload("v_nudge"))
        show(payload("v_popup") {
            // The text has the start focus though the button, built after it, is focusable too.
            widget(it, 1).put("navigation", JSONObject().put("down", 12)).getJSONObject("component").getJSONObject("style")
                .put("focused", JSONObject().put("has_start_focus", true))
            // An empty focused style is enough to make widget 3 focusable.
            widget(it, 3).getJSONObject("component").getJSONObject("style").put("focused", JSONObject())
        })
        val decor = activity.window.decorView
        assertEquals(WIDGET_BASE_ID + 10, decor.findFocus()!!.id)
        decor.findFocus()!!.focusSearch(View.FOCUS_DOWN)!!.requestFocus()
        assertEquals(WIDGET_BASE_ID + 12, decor.findFocus()!!.id)
        // The activity stops (the module forgets it) and the app goes to the background.
        CoreHost.onActivityStopped(activity)
        CoreHost.onAppBackground(app)
        idle()
        assertNull(text())
        // Plus 2 because both the nudge and the pop-up are auto-dismissed when the app goes to the
        // background.
        assertEquals(autoDismissed + 2, tracked(EVENT_IN_APP_AUTO_DISMISS))
        // The nudge's position is free again on its activity: back in the foreground, a nudge shows there.
        assertFalse(InAppModuleManager.isNudgePositionVisible(InAppPosition.BOTTOM, activity.javaClass.name))
        CoreHost.onActivityStarted(activity)
        show(payload("v_nudge"))
        assertNotNull(decor.findViewById<View>(CONTAINER_BASE_ID + 1))
    }

    @Test
    fun gifImageIsPlayedWithGlide() {
        show(payload("v_popup", gif = true))
        assertTrue(loadedImage().drawable is GifDrawable)
    }

    @Test
    fun closeButtonAndBackKeyDismissAndRecordIt() {
        val dismissed = tracked(EVENT_IN_APP_DISMISSED)
        val decor = activity.window.decorView
        show(payload("v_popup"))
        val plain = decor.findViewById<View>(CONTAINER_BASE_ID + 1)!!
        decor.findViewById<View>(WIDGET_BASE_ID + 1)!!.performClick()
        idle()
        assertNull(text())
        assertTrue(!InAppModuleManager.isInAppVisible)
        // Without an exit animation in the payload, the closed view has no animation.
        assertNull(plain.animation)

        // The close button leaves the payload's exit animation on the removed view, as the back key does.
        show(payload("v_popup") { primaryStyle(it).put("animation", JSONObject().put("exit", "FADE_OUT")) })
        val animated = decor.findViewById<View>(CONTAINER_BASE_ID + 1)!!
        decor.findViewById<View>(WIDGET_BASE_ID + 1)!!.performClick()
        idle()
        assertNull(animated.parent)
        assertNotNull(animated.animation)

        show(payload("v_popup"))
        activity.window.decorView.findFocus()!!.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        idle()
        assertNull(text())
        // Plus 3: two close-button dismissals and one back-key dismissal.
        assertEquals(dismissed + 3, tracked(EVENT_IN_APP_DISMISSED))
    }

    @Test
    fun autoDismissRemovesTheInAppAfterItsTime() {
        val autoDismissed = tracked(EVENT_IN_APP_AUTO_DISMISS)
        // A dismiss interval of 3 seconds, so the text is still shown at 2 seconds and gone at 4.
        show(payload("v_popup") { it.put("dismiss_interval", 3) })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertNotNull(text())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        idle()
        assertNull(text())
        assertEquals(autoDismissed + 1, tracked(EVENT_IN_APP_AUTO_DISMISS))
    }

    @Test
    fun nudgeIsShownAtItsPosition() {
        show(payload("v_nudge"))
        val nudge = activity.window.decorView.findViewById<View>(CONTAINER_BASE_ID + 1)!!
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, (nudge.layoutParams as FrameLayout.LayoutParams).gravity)
        assertTrue(InAppModuleManager.isNudgePositionVisible(InAppPosition.BOTTOM, activity.javaClass.name))
    }

    @Test
    fun inAppIsShownAgainAfterRotation() {
        show(payload("v_popup"))
        // The added qualifier turns the configuration to landscape for the activity made next.
        RuntimeEnvironment.setQualifiers("+land")
        // The activity is made again in the new orientation, as Android does on rotation.
        val rotated = startActivity()
        idle()
        assertNotNull(text(rotated))
    }

    @Test
    fun landscapeOnlyInAppIsNotDrawnAgainInPortrait() {
        RuntimeEnvironment.setQualifiers("+land")
        // Shown on a new landscape activity, because the in-app only allows landscape.
        show(payload("v_popup") { it.put("orientations", JSONArray().put("LANDSCAPE")) }, startActivity())
        RuntimeEnvironment.setQualifiers("+port")
        val rotated = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The re-render job as a turn dispatches it, run before the handler records the new orientation.
        reRenderInApp(rotated, sdkInstance, InAppGlobalCache.lastShownGeneralCampaign!!)
        idle()
        assertNull(text(rotated))
    }

    @Test
    fun ratingWidgetsAreBuiltAndACustomRatingSetsItsText() {
        show(payload("v_rating"))
        val decor = activity.window.decorView
        val stars = find(decor, MoERatingBar::class.java)!!
        // 5 stars and a step of 0.5 come from the v_rating payload.
        assertEquals(5 to 0.5f, stars.numStars to stars.stepSize)
        val custom = find(decor, MoECustomRatingBar::class.java)!!
        custom.rating = 2f
        // The listener is called by hand with fromUser true, as a touch would call it.
        custom.onRatingBarChangeListener.onRatingChanged(custom, 2f, true)
        assertEquals("Okay", decor.findViewById<TextView>(WIDGET_BASE_ID + 21)!!.text.toString())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun starRatingBarShowsItsStarsAtRatingZero() {
        show(payload("v_rating"))
        // 100 ms of main-looper time lets the bar be laid out, because createBitmap throws on a
        // width or height of 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val stars = find(activity.window.decorView, MoERatingBar::class.java)!!
        val bitmap = Bitmap.createBitmap(stars.width, stars.height, Bitmap.Config.ARGB_8888)
        stars.draw(Canvas(bitmap))
        // The rating colour, r 255 g 200 b 0, outlines the unrated stars.
        assertTrue((0 until bitmap.width).any { x -> (0 until bitmap.height).any { bitmap.getPixel(x, it) == 0xFFFFC800.toInt() } })
    }

    @Test
    fun videoNudgeIsBuilt() {
        val payload = payload("v_video") { it.put("position", "TOP") }
        val url = File(app.cacheDir, "clip.mp4").toURI().toString()
        // The local URI the video view reads; the metadata below is keyed on that source.
        val uri = InAppFileManager(app, sdkInstance).getVideoFromUrl(url, payload.campaignId)!!
        val source = DataSource.toDataSource(app, uri)
        // 1280 by 720 with audio, so the view sizes itself from these values.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes")
        show(payload)
        val video = find(activity.window.decorView, MoEVideoView::class.java)!!
        // The height keeps the video's 16:9 before the space around it is taken off the width.
        assertTrue(video.layoutParams.height in video.layoutParams.width * 9 / 16..video.layoutParams.width * 10 / 16)
        // At TOP the minimised nudge clears the status bar once; its own top margin is 0.
        val container = activity.window.decorView.findViewById<View>(CONTAINER_BASE_ID + 1)!!
        assertEquals(getViewCreationMeta(activity).statusBarHeight, (container.layoutParams as FrameLayout.LayoutParams).topMargin)
        // The mute button, tapped before the player is prepared, turns the sound on.
        find(container, ImageView::class.java) { (it.layoutParams as FrameLayout.LayoutParams).gravity == Gravity.BOTTOM or Gravity.START && it.visibility == View.VISIBLE }!!.performClick()
        assertFalse(video.isMute)
    }
}
