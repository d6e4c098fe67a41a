/*
 * Runs the example's command lines, one each: a call of the in-app library's public API
 * (MoEInAppHelper) or an event of the host app (the core stand-in's CoreHost, the activity's
 * lifecycle, a click, the back key, a rotation). It prints one line for each thing done and each
 * callback the library makes; the library and the core stand-in print their own log lines.
 */
package com.moengage.inapp.example

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.RatingBar
import android.widget.TextView
import android.widget.VideoView
import com.moengage.core.internal.CoreInternalHelper
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.initialisation.CoreHost
import com.moengage.core.internal.model.DataClearRequestTriggerPoint
import com.moengage.core.internal.model.database.QueryParams
import com.moengage.core.internal.storage.database.contract.TABLE_NAME_INAPP_STATS
import com.moengage.core.internal.storage.database.contract.TABLE_NAME_INAPP_V3
import com.moengage.core.listeners.FailureCallback
import com.moengage.core.listeners.SuccessCallback
import com.moengage.inapp.MoEInAppHelper
import com.moengage.inapp.listeners.InAppLifeCycleListener
import com.moengage.inapp.listeners.OnClickActionListener
import com.moengage.inapp.listeners.SelfHandledAvailableListener
import com.moengage.inapp.model.InAppData
import com.moengage.inapp.model.SelfHandledCampaignData
import com.moengage.inapp.model.SelfHandledCampaignsData
import com.moengage.inapp.model.enums.InAppPosition
import com.moengage.stubs.device.MediaDecoder
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration
import java.util.WeakHashMap

class Commands(private val baseUrl: String) {
    private val app = RuntimeEnvironment.getApplication()
    private val helper get() = MoEInAppHelper.getInstance()
    private var controller: ActivityController<ExampleActivity>? = null
    private var selfHandled: List<SelfHandledCampaignData> = emptyList()
    private val preparedVideos = WeakHashMap<VideoView, Unit>()

    private val lifeCycleListener = object : InAppLifeCycleListener {
        override fun onShown(inAppData: InAppData) = say("callback onShown: ${describe(inAppData)}")
        override fun onDismiss(inAppData: InAppData) = say("callback onDismiss: ${describe(inAppData)}")
    }
    private val clickListener = OnClickActionListener {
        say("callback onClick: ${it.campaignData.campaignId} ${it.action}")
        false
    }
    private val selfHandledListener = SelfHandledAvailableListener { onSelfHandled("onSelfHandledAvailable", it) }

    /** Runs every line of [file]; blank lines and lines starting with # are skipped. */
    fun run(file: File) {
        say("running ${file.path} against $baseUrl")
        file.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            say("> $line")
            try {
                run(line.substringBefore(' '), line.substringAfter(' ', "").trim())
            } catch (t: Throwable) {
                say("! $line failed: $t")
            }
            idleMain()
            startedActivities()
            prepareVideo()
        }
    }

    private fun run(command: String, arg: String) {
        when (command) {
            "init" -> init(arg)
            "deinit" -> CoreHost.deinitialise(arg.ifEmpty { null })
            "encryptStorage" -> CoreHost.encryptStorage(arg.ifEmpty { null })
            "showInApp" -> helper.showInApp(context())
            "showNudge" -> if (arg.isEmpty()) helper.showNudge(context())
                else helper.showNudge(context(), InAppPosition.valueOf(arg))
            "setContext" -> helper.setInAppContext(arg.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet())
            "resetContext" -> helper.resetInAppContext()
            "getSelfHandled" -> helper.getSelfHandledInApp(context(),
                SuccessCallback { onSelfHandled("getSelfHandledInApp onSuccess", it) }, failure("getSelfHandledInApp"))
            "getSelfHandledAll" -> helper.getSelfHandledInApps(context(),
                SuccessCallback { onSelfHandledAll(it) }, failure("getSelfHandledInApps"))
            "selfHandledShown" -> helper.selfHandledShown(context(), selfHandledData(arg))
            "selfHandledClicked" -> arg.substringAfter(' ', "").toIntOrNull()
                ?.let { helper.selfHandledClicked(context(), selfHandledData(arg.substringBefore(' ')), it) }
                ?: helper.selfHandledClicked(context(), selfHandledData(arg))
            "selfHandledDismissed" -> helper.selfHandledDismissed(context(), selfHandledData(arg))
            "configChanged" -> helper.onConfigurationChanged()
            "webCustomizer" -> helper.setInAppWebViewCustomizer {
                say("webCustomizer runs on ${it.javaClass.simpleName}, javaScriptEnabled=${it.settings.javaScriptEnabled}")
            }
            "track" -> CoreHost.trackEvent(context(), arg.substringBefore(' '),
                JSONObject(arg.substringAfter(' ', "").ifBlank { "{}" }))
            "push" -> CoreHost.onPushClicked(context(), bundle(JSONObject(arg)))
            "setUniqueId" -> CoreHost.setUniqueId(app, arg)
            "newSession" -> CoreHost.startNewSession(app)
            "logout" -> CoreHost.logout(app, isForced = arg == "force")
            "clearData" -> CoreHost.clearData(app,
                DataClearRequestTriggerPoint.valueOf(arg.ifEmpty { DataClearRequestTriggerPoint.DELETE_USER.name }))
            "rotate" -> rotate()
            "background" -> activity().let { controller!!.pause().stop() }
            "foreground" -> activity().let { controller!!.restart().resume().visible() }
            "click" -> click(arg)
            "rate" -> rate(arg.toInt())
            "js" -> js(arg.split(' ').filter { it.isNotEmpty() })
            "back" -> back()
            "key" -> key(arg)
            "videoSize" -> arg.split(' ').let { MediaDecoder.videoSize(File(it[0]), it[1].toInt(), it[2].toInt(), it.getOrNull(3) == "audio") }
            "wait" -> waitFor(arg.toLong())
            "screenshot" -> screenshot(File(arg))
            "db" -> db(arg.ifEmpty { null })
            else -> say("! unknown command $command")
        }
    }

    /**
     * The first init launches the activity, which initialises the core before its own onCreate,
     * as an app does at start; a later one initialises another workspace.
     */
    private fun init(appId: String) {
        if (controller == null) launch(appId) else CoreHost.initialise(app, appId, baseUrl)
        helper.addInAppLifeCycleListener(lifeCycleListener)
        helper.setClickActionListener(clickListener)
        helper.setSelfHandledListener(selfHandledListener)
        say("listeners registered: InAppLifeCycleListener, OnClickActionListener, SelfHandledAvailableListener")
    }

    /** The activity once init has launched it; host events that need it fail before. */
    private fun activity(): ExampleActivity = controller?.get() ?: error("no activity yet: init launches it")

    /** The activity, or the application before init. */
    private fun context(): Context = controller?.get() ?: app

    private fun launch(appId: String?) {
        val intent = Intent(app, ExampleActivity::class.java)
        if (appId != null) intent.putExtra(ExampleActivity.EXTRA_APP_ID, appId).putExtra(ExampleActivity.EXTRA_BASE_URL, baseUrl)
        controller = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup()
        say("activity ExampleActivity resumed")
    }

    private fun failure(what: String) = FailureCallback { say("callback $what onFailure: $it") }

    private fun onSelfHandled(what: String, data: SelfHandledCampaignData?) {
        say("callback $what: ${data?.let { "${it.campaignData.campaignId} payload=${it.campaign.payload}" }}")
        if (data != null) selfHandled = listOf(data)
    }

    private fun onSelfHandledAll(data: SelfHandledCampaignsData?) {
        say("callback getSelfHandledInApps onSuccess: ${data?.campaigns?.map { it.campaignData.campaignId }}")
        if (data != null) selfHandled = data.campaigns
    }

    /** The self-handled campaign last received with id [campaignId], or the first one. */
    private fun selfHandledData(campaignId: String): SelfHandledCampaignData =
        selfHandled.firstOrNull { campaignId.isEmpty() || it.campaignData.campaignId == campaignId }
            ?: error("no self-handled campaign ${campaignId.ifEmpty { "at all" }} received yet")

    private fun describe(data: InAppData) =
        "${data.data.campaignData.campaignId} (${data.data.campaignData.campaignName}) on ${data.activity.javaClass.simpleName}"

    /** A push payload as the push module hands it over: every value a string. */
    private fun bundle(json: JSONObject) = Bundle().apply { json.keys().forEach { putString(it, json.get(it).toString()) } }

    /** Turns the device; the activity is recreated, as it is in an app that does not handle rotation. */
    private fun rotate() {
        activity()
        val landscape = app.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE
        RuntimeEnvironment.setQualifiers(if (landscape) "+land" else "+port")
        controller!!.configurationChange(Configuration(app.resources.configuration))
        // Robolectric recreates the activity without attaching its window, which a device does.
        if (!activity().window.decorView.isAttachedToWindow) controller!!.visible()
        say("rotated to ${if (landscape) "landscape" else "portrait"}")
    }

    private fun click(text: String) {
        val decor = activity().window.decorView
        // #<view id>/<n>: the n-th shown clickable view inside that view (a media nudge's controls have no id or text).
        val view = (if (text.contains('/')) find(decor) { "#${it.id}" == text.substringBefore('/') }
            ?.let { clickable(it).getOrNull(text.substringAfter('/').toInt() - 1) }
        else find(decor) {
            it.isShown && (it is TextView && it.text.toString() == text || text.startsWith("#") && "#${it.id}" == text)
        })
            ?: return say("! no view with text \"$text\" is shown")
        withEffects { say("click ${view.javaClass.simpleName} \"$text\": handled=${view.performClick()}") }
    }

    /** Touches the [stars]-th star of the shown rating bar, as a user's tap sets it. */
    private fun rate(stars: Int) {
        val bar = find(activity().window.decorView) { it is RatingBar && it.isShown } as RatingBar?
            ?: return say("! no rating bar is shown")
        val x = bar.paddingLeft + (stars - 0.25f) * (bar.width - bar.paddingLeft - bar.paddingRight) / bar.numStars
        withEffects {
            listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
                bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, x, bar.height / 2f, 0))
            }
            say("rate ${bar.javaClass.simpleName}: rating=${bar.rating}")
            say("shown: " + texts(activity().window.decorView).joinToString(" | "))
        }
    }

    /**
     * Runs a user's [touch] and prints what it changed besides the started activities and the
     * listeners' lines: the clipboard, a toast, the events and user attributes the core stand-in
     * recorded, a permission request.
     */
    private fun withEffects(touch: () -> Unit) {
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        val clip = clipboard.primaryClip?.getItemAt(0)?.text
        val toast = ShadowToast.getLatestToast()
        val tracked = CoreHost.trackedEvents.size
        val attributes = userAttributes()
        val permission = shadowOf(activity()).lastRequestedPermission
        touch()
        idleMain()
        clipboard.primaryClip?.getItemAt(0)?.text?.takeIf { it != clip }?.let { say("clipboard: $it") }
        ShadowToast.getLatestToast()?.takeIf { it !== toast }?.let { say("toast: ${ShadowToast.getTextOfLatestToast()}") }
        synchronized(CoreHost.trackedEvents) { CoreHost.trackedEvents.drop(tracked) }
            .forEach { say("CoreHost tracked ${it.name} ${it.attributes}") }
        userAttributes().filter { attributes[it.key] != it.value }.forEach { say("CoreHost user attribute ${it.key} = ${it.value}") }
        shadowOf(activity()).lastRequestedPermission?.takeIf { it !== permission }
            ?.let { say("permission requested: ${it.requestedPermissions.joinToString()} (request code ${it.requestCode})") }
    }

    private fun userAttributes() =
        CoreHost.userAttributes.flatMap { (appId, values) -> values.map { "${it.key} ($appId)" to it.value } }.toMap()

    /**
     * Calls the shown WebView's JavaScript interface as its page would: on a bridge thread, the
     * [words] after the method name as string arguments ("null" is null, booleans parsed).
     */
    private fun js(words: List<String>) {
        val webView = find(activity().window.decorView) { it is WebView && it.isShown } as WebView?
            ?: return say("! no WebView is shown")
        val bridge = shadowOf(webView).getJavascriptInterface(JS_INTERFACE) ?: return say("! no $JS_INTERFACE on the WebView")
        val args = words.drop(1)
        val method = bridge.javaClass.methods.firstOrNull {
            it.name == words[0] && it.parameterCount == args.size && it.isAnnotationPresent(JavascriptInterface::class.java)
        } ?: return say("! $JS_INTERFACE has no method ${words[0]} of ${args.size} argument(s)")
        val values = method.parameterTypes.zip(args) { type, value ->
            if (type == Boolean::class.javaPrimitiveType) value.toBoolean() as Any? else value.takeIf { it != "null" }
        }
        val tracked = CoreHost.trackedEvents.size
        var result: Result<Any?> = Result.success(null)
        Thread({ result = runCatching { method.invoke(bridge, *values.toTypedArray()) } }, "JavaBridge").apply { start() }.join()
        val value = result.getOrThrow()
        say("js $JS_INTERFACE.${words[0]}(${args.joinToString()})" + if (method.returnType == Void.TYPE) "" else " returned $value")
        synchronized(CoreHost.trackedEvents) { CoreHost.trackedEvents.drop(tracked) }
            .forEach { say("CoreHost tracked ${it.name} ${it.attributes}") }
    }

    /** The shown clickable views inside [view], in window order. */
    private fun clickable(view: View): List<View> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { clickable(view.getChildAt(it)) }
        else -> listOfNotNull(view.takeIf { it.isClickable })
    }

    /**
     * A key pressed and released, as the window delivers it: to the focused view first; a D-pad
     * direction that nothing handles moves the focus (to the view the focused one names for it, if any).
     */
    private fun key(name: String) {
        val code = KeyEvent.keyCodeFromString(name)
        val handled = press(code)
        val direction = mapOf(KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT)[code]
        val focused = activity().window.decorView.findFocus()
        if (!handled && direction != null) focused?.focusSearch(direction)?.requestFocus(direction)
        say("key $name: handled=$handled, focus: ${activity().window.decorView.findFocus()?.let { describe(it) }}")
    }

    private fun describe(view: View) = "${view.javaClass.simpleName} #${view.id}" + ((view as? TextView)?.let { " \"${it.text}\"" } ?: "")

    /**
     * The device's player, which Robolectric does not have: a shown VideoView whose video the media
     * decoder knows is prepared, and its prepared listener gets a player of the video's size.
     */
    private fun prepareVideo() {
        val decor = controller?.get()?.window?.decorView ?: return
        val view = find(decor) { it is VideoView && it.isShown && it !in preparedVideos } as VideoView? ?: return
        val uri = Uri.parse(shadowOf(view).videoURIString ?: return)
        val retriever = MediaMetadataRetriever().apply { setDataSource(app, uri) }
        val size = listOf(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            .map { retriever.extractMetadata(it)?.toInt() ?: return }
        preparedVideos[view] = Unit
        val player = MediaPlayer()
        shadowOf(player).state = ShadowMediaPlayer.State.PREPARED
        ReflectionHelpers.setField(shadowOf(player), "videoWidth", size[0])
        ReflectionHelpers.setField(shadowOf(player), "videoHeight", size[1])
        say("video prepared: ${uri.lastPathSegment} ${size[0]}x${size[1]}")
        shadowOf(view).onPreparedListener?.onPrepared(player)
        idleMain()
    }

    /** The back key, as the window delivers it: to the focused view first, else to the activity. */
    private fun back() {
        val handled = press(KeyEvent.KEYCODE_BACK)
        say("back key: handled=$handled, activity finishing=${activity().isFinishing}")
    }

    /** Presses and releases the key [code] through the activity; true when either event was handled. */
    private fun press(code: Int) = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)
        .map { activity().dispatchKeyEvent(KeyEvent(it, code)) }.any { it }

    private fun find(view: View, match: (View) -> Boolean): View? {
        if (match(view)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), match)?.let { return it }
        return null
    }

    /** Lets [ms] pass: the background tasks run in real time and the main looper's clock follows. */
    private fun waitFor(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(left, 50)
            Thread.sleep(step)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            left -= step
        }
    }

    /** The texts of the shown text views (buttons too), in window order. */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

    /** Activities the library started (a deep link, a settings screen...): Robolectric records them. */
    private fun startedActivities() {
        val shadow = shadowOf(controller?.get() ?: return)
        generateSequence { shadow.nextStartedActivity ?: shadowOf(app).nextStartedActivity }
            .forEach { say("activity started: ${describe(it)}") }
    }

    /** An intent with its full data and its extras (Intent's own text hides them); an intent extra likewise. */
    @Suppress("DEPRECATION")
    private fun describe(intent: Intent): String = "$intent" + (intent.dataString?.let { " data=$it" } ?: "") +
        (intent.extras?.takeIf { !it.isEmpty }?.let { extras ->
            " extras=" + extras.keySet().associateWith {
                when (val value = extras.get(it)) { is Intent -> describe(value); is Array<*> -> value.toList(); else -> value }
            }
        } ?: "")

    private companion object {
        /** The name the library adds its JavaScript interface under, as the page calls it. */
        const val JS_INTERFACE = "moengageInternal"
    }

    /**
     * What the in-app module holds in the core stand-in's storage for [appId] (default: the default
     * instance): the database's name, the campaigns of the INAPP_V3 table with their status and the
     * start of their stored meta, the start of each INAPP_STATS row's stored payload, and the
     * preference keys set in the instance's module preferences.
     */
    private fun db(appId: String?) {
        val sdkInstance = SdkInstanceManager.getSdkInstance(appId) ?: return say("! no SDK instance ${appId ?: ""}")
        val dbAdapter = CoreInternalHelper.getDataAccessor(app, sdkInstance).dbAdapter
        fun rows(table: String, orderBy: String, vararg columns: String) =
            dbAdapter.query(table, QueryParams(arrayOf(*columns), null, orderBy))?.use { c ->
                generateSequence { if (c.moveToNext()) columns.indices.joinToString(" ") { c.getString(it).take(20) } else null }.toList()
            }
        val campaigns = rows(TABLE_NAME_INAPP_V3, "campaign_id", "campaign_id", "status", "campaign_meta")
        val stats = rows(TABLE_NAME_INAPP_STATS, "_id", "payload")
        // The stand-in keeps the module preferences in SharedPreferences "core_data_<instance id>".
        val keys = app.getSharedPreferences("core_data_${sdkInstance.instanceMeta.instanceId}", Context.MODE_PRIVATE).all.keys.sorted()
        say("db ${sdkInstance.instanceMeta.instanceId} (${dbAdapter.databaseName}): $TABLE_NAME_INAPP_V3 $campaigns, " +
            "$TABLE_NAME_INAPP_STATS $stats, preferences: $keys")
    }

    private fun screenshot(file: File) {
        val root = activity().window.decorView
        if (root.width == 0 || root.height == 0) {
            val metrics = app.resources.displayMetrics
            root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
        }
        // Drawn at the clock's time, as a device draws a frame, so a running animation shows where it is.
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis())
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        say("screenshot ${file.path} (${bitmap.width}x${bitmap.height})")
        say("shown: " + texts(root).joinToString(" | "))
        (find(root) { it is WebView && it.isShown } as WebView?)?.let { shadowOf(it).lastLoadDataWithBaseURL }
            ?.let { say("webview: baseUrl=${it.baseUrl} data=${it.data}") }
    }
}
