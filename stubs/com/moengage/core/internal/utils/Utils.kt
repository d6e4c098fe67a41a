/*
 * Stand-in for the maker's core SDK's utilities, written from this library's calls: time, threads,
 * device facts and JSON helpers.
 */
package com.moengage.core.internal.utils

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.webkit.CookieManager
import androidx.core.app.NotificationManagerCompat
import com.moengage.core.internal.model.DeviceType
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.model.AccountMeta
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

public fun currentMillis(): Long = System.currentTimeMillis()

public fun currentSeconds(): Long = System.currentTimeMillis() / 1000

/**
 * Now in UTC, e.g. 2024-05-01T10:15:30.000Z.
 */
public fun currentISOTime(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

public fun getApplicationContext(context: Context): Context = context.applicationContext ?: context

/**
 * Posts [block] to the main looper.
 */
public fun postOnMainThread(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

public fun accountMetaForInstance(sdkInstance: SdkInstance): AccountMeta = AccountMeta(sdkInstance.instanceMeta.instanceId)

/**
 * False when the system has no usable WebView (its provider fails to load).
 */
public fun canUseWebView(context: Context): Boolean = try {
    CookieManager.getInstance()
    true
} catch (t: Throwable) {
    false
}

public fun isNotificationEnabled(context: Context): Boolean = NotificationManagerCompat.from(context).areNotificationsEnabled()

public fun getDeviceType(context: Context): DeviceType = when {
    context.isTelevision() -> DeviceType.TV
    context.resources.configuration.smallestScreenWidthDp >= 600 -> DeviceType.TABLET
    else -> DeviceType.MOBILE
}

public fun Context.isTelevision(): Boolean =
    (getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
        packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)

/**
 * True when the URL or path names a GIF (extension before any query or fragment).
 */
public fun isGif(url: String?): Boolean =
    url != null && url.substringBefore('?').substringBefore('#').endsWith(".gif", ignoreCase = true)

/**
 * The object as a map; nested objects become maps, arrays lists, and JSON nulls are left out.
 */
public fun JSONObject.jsonToMap(): Map<String, Any> {
    fun convert(value: Any?): Any? = when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> value.jsonToMap()
        is JSONArray -> (0 until value.length()).mapNotNull { convert(value.opt(it)) }
        else -> value
    }
    val map = LinkedHashMap<String, Any>()
    keys().forEach { key -> convert(opt(key))?.let { map[key] = it } }
    return map
}

public fun emptyJsonArray(): JsonArray = JsonArray(emptyList())

public fun emptyJsonObject(): JSONObject = JSONObject()

@get:JvmName("defaultJsonSerializerValue")
public val defaultJsonSerializer: Json = Json { ignoreUnknownKeys = true }

public fun getDefaultJsonSerializer(): Json = defaultJsonSerializer

public object CoreUtils {
    @JvmStatic
    public fun postOnMainThread(block: () -> Unit) {
        com.moengage.core.internal.utils.postOnMainThread(block)
    }

    @JvmStatic
    public fun getDeviceType(context: Context): DeviceType = com.moengage.core.internal.utils.getDeviceType(context)

    @JvmStatic
    public fun isGif(url: String?): Boolean = com.moengage.core.internal.utils.isGif(url)

    @JvmStatic
    public fun isLandscapeMode(context: Context): Boolean =
        context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    @JvmStatic
    public fun transformToPx(context: Context, dp: Double): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).toInt()
}

/**
 * Builds a kotlinx JSON object key by key; a later value replaces an earlier one of the same key.
 */
public class JsonObjectBuilder {
    private val content = LinkedHashMap<String, JsonElement>()

    public fun put(key: String, value: JsonElement): JsonObjectBuilder = apply { content[key] = value }

    public fun putString(key: String, value: String?): JsonObjectBuilder = put(key, value?.let { JsonPrimitive(it) } ?: JsonNull)

    public fun putBoolean(key: String, value: Boolean): JsonObjectBuilder = put(key, JsonPrimitive(value))

    public fun putJsonObject(key: String, value: JsonObject): JsonObjectBuilder = put(key, value)

    public fun build(): JsonObject = JsonObject(LinkedHashMap(content))
}
