/*
 * Parses a campaign's payload, as the campaign server sends it, into the CampaignPayload models:
 * native (containers, widgets, styles and actions), HTML, HTML nudge and self-handled; and a batch
 * of payloads into CampaignsPayload. The JSON keys are the constants below. In a native payload a
 * container lists its children as {"type": WIDGET|CONTAINER, "_ref": "/path/in/payload"}.
 */
package com.moengage.inapp.internal.repository.remote

import androidx.annotation.VisibleForTesting
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.jsonToMap
import com.moengage.inapp.R
import com.moengage.inapp.internal.CONTAINER_BASE_ID
import com.moengage.inapp.internal.FREQUENCY_CAPPING_FREQUENCY_DATA
import com.moengage.inapp.internal.IN_APP_TEMPLATE_TYPE_NON_INTRUSIVE
import com.moengage.inapp.internal.IN_APP_TEMPLATE_TYPE_SELF_HANDLED
import com.moengage.inapp.internal.model.Animation
import com.moengage.inapp.internal.model.Background
import com.moengage.inapp.internal.model.Border
import com.moengage.inapp.internal.model.CampaignErrorMeta
import com.moengage.inapp.internal.model.CampaignPayload
import com.moengage.inapp.internal.model.CampaignsPayload
import com.moengage.inapp.internal.model.Color
import com.moengage.inapp.internal.model.Font
import com.moengage.inapp.internal.model.HtmlCampaignPayload
import com.moengage.inapp.internal.model.HtmlMeta
import com.moengage.inapp.internal.model.HtmlNudgeCampaignPayload
import com.moengage.inapp.internal.model.InAppContainer
import com.moengage.inapp.internal.model.InAppWidget
import com.moengage.inapp.internal.model.Margin
import com.moengage.inapp.internal.model.NativeCampaignPayload
import com.moengage.inapp.internal.model.Padding
import com.moengage.inapp.internal.model.SelfHandledCampaignPayload
import com.moengage.inapp.internal.model.Widget
import com.moengage.inapp.internal.model.actions.CallAction
import com.moengage.inapp.internal.model.actions.Condition
import com.moengage.inapp.internal.model.actions.ConditionAction
import com.moengage.inapp.internal.model.actions.CopyAction
import com.moengage.inapp.internal.model.actions.DismissAction
import com.moengage.inapp.internal.model.actions.NavigateToSettingsAction
import com.moengage.inapp.internal.model.actions.RatingChangeAction
import com.moengage.inapp.internal.model.actions.SetTextAction
import com.moengage.inapp.internal.model.actions.ShareAction
import com.moengage.inapp.internal.model.actions.SmsAction
import com.moengage.inapp.internal.model.actions.TrackAction
import com.moengage.inapp.internal.model.actions.UserInputAction
import com.moengage.inapp.internal.model.components.CustomRatingComponent
import com.moengage.inapp.internal.model.components.InAppComponent
import com.moengage.inapp.internal.model.components.VideoComponent
import com.moengage.inapp.internal.model.customrating.RatingIcon
import com.moengage.inapp.internal.model.customrating.RatingIconState
import com.moengage.inapp.internal.model.enums.ClosePosition
import com.moengage.inapp.internal.model.enums.DataTrackType
import com.moengage.inapp.internal.model.enums.DisplaySize
import com.moengage.inapp.internal.model.enums.InAppType
import com.moengage.inapp.internal.model.enums.Orientation
import com.moengage.inapp.internal.model.enums.RatingType
import com.moengage.inapp.internal.model.enums.ScreenOrientation
import com.moengage.inapp.internal.model.enums.TemplateAlignment
import com.moengage.inapp.internal.model.enums.UserInputType
import com.moengage.inapp.internal.model.enums.ViewAlignment
import com.moengage.inapp.internal.model.enums.ViewType
import com.moengage.inapp.internal.model.enums.VisibilityType
import com.moengage.inapp.internal.model.enums.WidgetType
import com.moengage.inapp.internal.model.style.BaseFocusedStateStyle
import com.moengage.inapp.internal.model.style.ButtonStyle
import com.moengage.inapp.internal.model.style.CloseStyle
import com.moengage.inapp.internal.model.style.ContainerStyle
import com.moengage.inapp.internal.model.style.CustomRatingStyle
import com.moengage.inapp.internal.model.style.FocusedStateTextStyle
import com.moengage.inapp.internal.model.style.HtmlNudgeStyle
import com.moengage.inapp.internal.model.style.ImageStyle
import com.moengage.inapp.internal.model.style.InAppStyle
import com.moengage.inapp.internal.model.style.NextFocusNavigation
import com.moengage.inapp.internal.model.style.RatingIconStyle
import com.moengage.inapp.internal.model.style.RatingStyle
import com.moengage.inapp.internal.model.style.TextStyle
import com.moengage.inapp.internal.repository.ERROR_POSITION_MANDATORY_FOR_NON_INTRUSIVE
import com.moengage.inapp.internal.repository.PARSING_ERROR_STATUS
import com.moengage.inapp.model.CampaignContext
import com.moengage.inapp.model.actions.Action
import com.moengage.inapp.model.actions.CustomAction
import com.moengage.inapp.model.actions.NavigationAction
import com.moengage.inapp.model.actions.RequestNotificationAction
import com.moengage.inapp.model.enums.ActionType
import com.moengage.inapp.model.enums.InAppPosition
import com.moengage.inapp.model.enums.NavigationType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.json.JSONArray
import org.json.JSONObject

/**
 * Prefix for the messages this parser writes to the SDK logger.
 */
private const val TAG = "InApp_8.8.0_ResponseParser"
/**
 * Read both from a campaign payload and from each entry of a batch's error list.
 */
private const val CAMPAIGN_ID = "campaign_id"

/**
 * Animation names are matched exactly, and case matters, in animation(); any other string yields
 * -1 there. These six constants are internal rather than private so that tests can use the same
 * names.
 */
@VisibleForTesting
internal const val IN_APP_ANIMATION_SLIDE_UP = "SLIDE_UP"
@VisibleForTesting
internal const val IN_APP_ANIMATION_SLIDE_DOWN = "SLIDE_DOWN"
@VisibleForTesting
internal const val IN_APP_ANIMATION_SLIDE_LEFT = "SLIDE_LEFT"
@VisibleForTesting
internal const val IN_APP_ANIMATION_SLIDE_RIGHT = "SLIDE_RIGHT"
@VisibleForTesting
internal const val IN_APP_ANIMATION_FADE_IN = "FADE_IN"
@VisibleForTesting
internal const val IN_APP_ANIMATION_FADE_OUT = "FADE_OUT"

private const val WIDGETS = "widgets"
private const val PAYLOAD = "payload"
private const val PRIMARY_CONTAINER = "primary_container"
private const val MARGIN = "margin"
private const val BORDER = "border"
private const val BACKGROUND = "background"
private const val ANIMATION = "animation"
private const val HEIGHT = "height"
private const val WIDTH = "width"
private const val LEFT = "left"
private const val RIGHT = "right"
private const val TOP = "top"
private const val BOTTOM = "bottom"
private const val CONTENT = "content"
private const val ENTRY = "entry"
private const val EXIT = "exit"
private const val RADIUS = "radius"
private const val FONT = "font"
private const val SIZE = "size"
private const val FONT_NAME = "font_name"
private const val STYLE = "style"
private const val ACTION_TYPE = "action_type"
private const val TRACK_TYPE = "track_type"
private const val VALUE = "value"
/**
 * Its value is a slash-separated path that resolve() walks from the native payload's root object.
 */
private const val REFERENCE_PATH = "_ref"
private const val WIDGET_FLOAT = "float"
private const val ID = "id"
private const val TYPE = "type"
private const val COMPONENT = "component"
private const val POSITION = "position"
private const val MINIMUM_HEIGHT = "min_height"
private const val NAVIGATION_TYPE = "navigation_type"
private const val NAME = "name"
private const val MESSAGE = "message"
private const val ATTR_DATA_MAP = "data_map"
private const val CAMPAIGN_NAME = "campaign_name"
private const val TEMPLATE_ALIGNMENT = "template_alignment"
/**
 * These two keys, and maxLines below, are camelCase in the payload, unlike the snake_case keys
 * around them, so they must be kept exactly as written.
 */
private const val REAL_HEIGHT = "realHeight"
private const val REAL_WIDTH = "realWidth"
private const val WIDGET_ACTION = "action"
private const val WIDGET_ACTIONS = "actions"
private const val DISPLAY = "display"
private const val PADDING = "padding"
private const val IMAGE = "image"
private const val COLOR = "color"
private const val COLOR_ALPHA = "a"
private const val COLOR_RED = "r"
private const val COLOR_GREEN = "g"
private const val COLOR_BLUE = "b"
private const val TEMPLATE_TYPE = "template_type"
private const val DISMISS_INTERVAL = "dismiss_interval"
private const val WIDGET_ID = "widget_id"
private const val RATING_STYLE = "rating_style"
private const val NUMBER_OF_STARS = "number_of_stars"
private const val HALF_STEP_ALLOWED = "half_step_allowed"
private const val INPUT_TYPE = "input_type"
private const val CONDITIONS = "conditions"
private const val ATTRIBUTE = "attribute"
private const val CAMPAIGN_CONTEXT = "campaign_context"
private const val INAPP_TYPE = "inapp_type"
private const val ORIENTATIONS = "orientations"
private const val HTML_META = "html_meta"
private const val ASSETS = "assets"
private const val DISPLAY_SIZE = "display_size"
private const val NUMBER_OF_RATINGS = "number_of_ratings"
private const val RATING_TYPE = "rating_type"
private const val RATING_ICONS = "rating_icons"
private const val ICON = "icon"
private const val DESCRIPTION = "description"
private const val SELECTED_STATE = "selected_state"
private const val UNSELECTED_STATE = "unselected_state"
private const val INITIAL_STATE = "initial_state"
private const val MAX_LINES = "maxLines"
/**
 * FOCUSED_KEY and FOCUSED have the same value. focusedStateStyle() reads the key as an object,
 * while inAppStyle() only tests whether the key exists.
 */
private const val FOCUSED_KEY = "focused"
private const val HAS_START_FOCUS_KEY = "has_start_focus"
/**
 * The four direction keys are read inside the "navigation" object, so they do not clash with the
 * margin keys "left" and "right", which are read inside "margin".
 */
private const val NEXT_FOCUS_NAVIGATION_KEY = "navigation"
private const val NEXT_FOCUS_UP_NAVIGATION_KEY = "up"
private const val NEXT_FOCUS_DOWN_NAVIGATION_KEY = "down"
private const val NEXT_FOCUS_RIGHT_NAVIGATION_KEY = "right"
private const val NEXT_FOCUS_LEFT_NAVIGATION_KEY = "left"
private const val FOCUSED = "focused"
private const val VIEW_ALIGNMENT = "alignment"
private const val CONTENT_ALIGNMENT = "content_alignment"
/**
 * Mandatory in a batch: campaignsPayloadFromJson() reads it with getInt.
 */
private const val LIMIT = "limit"
private const val DATA = "data"

/**
 * A batch's per-campaign errors: the campaign's status (HTTP-like) and code (E001, E002...).
 */
private const val ERRORS = "errors"
/**
 * STATUS is mandatory in each error entry. CODE and MESSAGE fall back to an empty string through
 * optString.
 */
private const val STATUS = "status"
private const val CODE = "code"

/**
 * Apart from sdkInstance, which is used only for logging, the parser keeps no state, so one
 * instance can parse any number of payloads.
 */
internal class ResponseParser(private val sdkInstance: SdkInstance) {

    /**
     * Throws (JSONException, IllegalArgumentException, IllegalStateException) when a mandatory
     * field is missing or a value is not one the models know.
     */
    fun campaignPayloadFromJson(json: JSONObject): CampaignPayload {
        // Fields shared by every template type are parsed first. campaign_id, campaign_name,
        // template_type, campaign_context, inapp_type and orientations are mandatory, and
        // dismiss_interval defaults to 0. The whole JSON object is passed along as well.
        // Orientations are collected into a set, so duplicate entries collapse, and a name with no
        // ScreenOrientation constant throws IllegalArgumentException.
        val campaignPayload = CampaignPayload(
            json.getString(CAMPAIGN_ID),
            json.getString(CAMPAIGN_NAME),
            json.getString(TEMPLATE_TYPE),
            json.optLong(DISMISS_INTERVAL, 0),
            json,
            CampaignContext.fromJson(json.getJSONObject(CAMPAIGN_CONTEXT)),
            InAppType.valueOf(json.getString(INAPP_TYPE)),
            json.getJSONArray(ORIENTATIONS).strings().mapTo(mutableSetOf()) { ScreenOrientation.valueOf(it) }
        )
        // Computed once because it is used twice: to pick the HTML nudge branch, and to make
        // position mandatory for native nudges.
        val isNudge = campaignPayload.templateType == IN_APP_TEMPLATE_TYPE_NON_INTRUSIVE
        // Branch order matters. A self-handled template wins whatever its inapp_type is. The HTML
        // nudge case must come before plain HTML, because the plain HTML condition also matches
        // nudges.
        return when {
            campaignPayload.templateType == IN_APP_TEMPLATE_TYPE_SELF_HANDLED ->
                SelfHandledCampaignPayload(campaignPayload, json.getString(PAYLOAD))

            // An HTML nudge needs a style object with a width and a mandatory position. Without a
            // position, position() throws IllegalStateException. Height defaults to -2.0, the same
            // default inAppStyle() uses. The view id is built from CONTAINER_BASE_ID and the
            // payload's mandatory integer id.
            campaignPayload.inAppType == InAppType.HTML && isNudge -> {
                val style = json.getJSONObject(STYLE)
                HtmlNudgeCampaignPayload(
                    campaignPayload,
                    htmlMeta(json),
                    json.getString(PAYLOAD),
                    position(json, true),
                    HtmlNudgeStyle(margin(style.optJSONObject(MARGIN)), style.getDouble(WIDTH), style.optDouble(HEIGHT, -2.0)),
                    CONTAINER_BASE_ID + json.getInt(ID)
                )
            }

            // Only html_meta is optional here. The payload is read as a string, not an object.
            campaignPayload.inAppType == InAppType.HTML ->
                HtmlCampaignPayload(campaignPayload, htmlMeta(json), json.getString(PAYLOAD))

            else -> {
                // For native campaigns, payload is a JSON object rather than a string. It is kept
                // as root so that every "_ref" path, including those in nested containers, is
                // resolved against it. A missing or unknown template_alignment falls back to
                // CENTER. Position is mandatory only for nudges.
                val root = json.getJSONObject(PAYLOAD)
                NativeCampaignPayload(
                    campaignPayload,
                    container(root, root.getJSONObject(PRIMARY_CONTAINER)),
                    enumOr(json.optString(TEMPLATE_ALIGNMENT), TemplateAlignment.CENTER),
                    position(json, isNudge)
                )
            }
        }
    }

    /**
     * A batch: {"limit": n, "data": [payload..], "errors": [{"campaign_id", "status", "code",
     * "message"}], "frequency_data": {..}}. A payload that cannot be parsed becomes an error with
     * status 2001; the frequency data, when present, is kept in the response object it came in.
     */
    fun campaignsPayloadFromJson(json: JSONObject): CampaignsPayload {
        // Holds the payloads that parsed, in the order they appear in data.
        val campaigns = mutableListOf<CampaignPayload>()
        // The errors array is optional. It is copied into a mutable list so that campaigns which
        // fail to parse can be appended after the errors the server reported.
        val errors = json.optJSONArray(ERRORS)?.objects().orEmpty().mapTo(mutableListOf()) {
            CampaignErrorMeta(it.getString(CAMPAIGN_ID), it.optString(MESSAGE), it.optString(CODE), it.getInt(STATUS))
        }
        // data is mandatory. Each entry is parsed on its own, and any Throwable is caught, so one
        // malformed campaign does not discard the rest of the batch.
        json.getJSONArray(DATA).objects().forEach { entry ->
            try {
                campaigns.add(campaignPayloadFromJson(entry))
            } catch (t: Throwable) {
                sdkInstance.logger.log(Logger.ERROR, t) { "$TAG campaignsPayloadFromJson() : payload not parsed" }
                // If the entry has no campaign_id, optString gives an empty id. A null exception
                // message becomes an empty string, and the code is left empty.
                errors.add(CampaignErrorMeta(entry.optString(CAMPAIGN_ID), t.message ?: "", "", PARSING_ERROR_STATUS))
            }
        }
        // When frequency data is present, the entire response, including data and errors, is
        // copied into a kotlinx JsonObject by serializing the org.json object to text and parsing
        // that text again. The copy is not limited to the frequency field.
        val frequencyData = if (json.has(FREQUENCY_CAPPING_FREQUENCY_DATA)) {
            Json.parseToJsonElement(json.toString()).jsonObject
        } else null
        // limit is read last. A response without it therefore throws after all campaigns have been
        // parsed, and the whole call fails.
        return CampaignsPayload(json.getInt(LIMIT), campaigns, errors, frequencyData)
    }

    /**
     * Returns null when html_meta is absent. When html_meta is present but has no assets, the
     * result is an empty map. Otherwise each asset key maps to its value, read with getString.
     */
    private fun htmlMeta(json: JSONObject): HtmlMeta? = json.optJSONObject(HTML_META)?.let { meta ->
        val assets = meta.optJSONObject(ASSETS) ?: JSONObject()
        HtmlMeta(assets.keys().asSequence().associateWith { assets.getString(it) })
    }

    /**
     * A missing or empty position gives ANY, unless the caller marks it mandatory, in which case
     * check() throws IllegalStateException with the nudge error message. A non-empty name with no
     * InAppPosition constant throws IllegalArgumentException.
     */
    private fun position(json: JSONObject, isMandatory: Boolean): InAppPosition {
        val position = json.optString(POSITION)
        if (position.isEmpty()) {
            check(!isMandatory) { ERROR_POSITION_MANDATORY_FOR_NON_INTRUSIVE }
            return InAppPosition.ANY
        }
        return InAppPosition.valueOf(position)
    }

    /**
     * Follows a "_ref" path, e.g. "/widgets/2", from the native payload's root.
     */
    private fun resolve(root: JSONObject, path: String): JSONObject {
        // Empty segments are dropped, so the leading slash and doubled slashes are ignored, and an
        // empty path returns root itself. Each segment indexes an array when the current node is a
        // JSONArray and is a key otherwise. For "/widgets/2", root.get("widgets") yields the
        // array, and then element 2 is returned. A missing key throws JSONException, a non-numeric
        // array index throws NumberFormatException, and a final node that is not an object fails
        // the cast.
        return path.split('/').filter { it.isNotEmpty() }.fold<String, Any>(root) { node, key ->
            if (node is JSONArray) node.get(key.toInt()) else (node as JSONObject).get(key)
        } as JSONObject
    }

    /**
     * Builds a container and, recursively, everything it holds. Children keep the order of the
     * widgets array. Here position is read as an Orientation, not as an InAppPosition.
     */
    private fun container(root: JSONObject, json: JSONObject): InAppContainer = InAppContainer(
        json.getInt(ID),
        containerStyle(json.getJSONObject(STYLE)),
        Orientation.valueOf(json.getString(POSITION)),
        json.getJSONArray(WIDGETS).objects().map { entry ->
            val type = WidgetType.valueOf(entry.getString(TYPE))
            val target = resolve(root, entry.getString(REFERENCE_PATH))
            // The type stored in the reference entry, not anything in the referenced object,
            // decides whether the target is parsed as a nested container or as a widget.
            Widget(type, if (type == WidgetType.CONTAINER) container(root, target) else widget(target))
        }
    )

    /**
     * Actions come from the singular "action" key and are null when it is absent. In the
     * navigation object, each direction that is missing defaults to -1 independently.
     */
    private fun widget(json: JSONObject): InAppWidget {
        val viewType = ViewType.valueOf(json.getString(TYPE))
        return InAppWidget(
            json.getInt(ID),
            viewType,
            component(viewType, json.getJSONObject(COMPONENT)),
            json.optJSONArray(WIDGET_ACTION)?.let { actions(it) },
            json.optJSONObject(NEXT_FOCUS_NAVIGATION_KEY)?.let {
                NextFocusNavigation(
                    it.optInt(NEXT_FOCUS_UP_NAVIGATION_KEY, -1),
                    it.optInt(NEXT_FOCUS_RIGHT_NAVIGATION_KEY, -1),
                    it.optInt(NEXT_FOCUS_DOWN_NAVIGATION_KEY, -1),
                    it.optInt(NEXT_FOCUS_LEFT_NAVIGATION_KEY, -1)
                )
            }
        )
    }

    /**
     * content is null only when its key is absent. style is mandatory for every view type. The
     * when expression covers every ViewType, so a new type will not compile until it has a branch
     * here.
     */
    private fun component(viewType: ViewType, json: JSONObject): InAppComponent {
        val content = if (json.has(CONTENT)) json.getString(CONTENT) else null
        val style = json.getJSONObject(STYLE)
        return when (viewType) {
            ViewType.TEXT, ViewType.FEEDBACK_TEXT -> InAppComponent(content, textStyle(style))
            ViewType.BUTTON -> InAppComponent(content, buttonStyle(style))
            ViewType.IMAGE -> InAppComponent(
                content,
                ImageStyle(inAppStyle(style), border(style), style.getDouble(REAL_HEIGHT), style.getDouble(REAL_WIDTH))
            )
            ViewType.CLOSE_BUTTON -> InAppComponent(
                content,
                CloseStyle(
                    inAppStyle(style), background(style), border(style),
                    enumOr(style.optString(WIDGET_FLOAT), ClosePosition.RIGHT)
                )
            )
            // rating_style is mandatory, and so are number_of_stars and color inside it. Half
            // steps are off unless the payload allows them.
            ViewType.RATING -> {
                val rating = style.getJSONObject(RATING_STYLE)
                InAppComponent(
                    content,
                    RatingStyle(
                        inAppStyle(style), border(style), style.getDouble(REAL_HEIGHT),
                        rating.getInt(NUMBER_OF_STARS), color(rating.getJSONObject(COLOR)),
                        rating.optBoolean(HALF_STEP_ALLOWED, false)
                    )
                )
            }
            // The icons are read from the component, not from the style. They are keyed by their
            // value, so when two icons share a value, associate keeps the later one. Each icon
            // needs both a selected and an unselected state.
            ViewType.CUSTOM_RATING -> {
                val rating = style.getJSONObject(RATING_STYLE)
                CustomRatingComponent(
                    CustomRatingStyle(
                        inAppStyle(style), border(style), style.getDouble(REAL_HEIGHT),
                        rating.getInt(NUMBER_OF_RATINGS), RatingType.valueOf(rating.getString(RATING_TYPE))
                    ),
                    json.getJSONArray(RATING_ICONS).objects().associate { icon ->
                        icon.getInt(VALUE) to RatingIcon(
                            icon.getInt(VALUE),
                            icon.getString(DESCRIPTION),
                            ratingIconState(icon.getJSONObject(SELECTED_STATE)),
                            ratingIconState(icon.getJSONObject(UNSELECTED_STATE))
                        )
                    }
                )
            }
            // A video has no style of its own beyond the common InAppStyle.
            ViewType.VIDEO -> VideoComponent(content, inAppStyle(style))
        }
    }

    /**
     * A missing background or border is replaced with an empty one, so RatingIconStyle never
     * receives null. The icon string is mandatory.
     */
    private fun ratingIconState(json: JSONObject): RatingIconState {
        val style = json.getJSONObject(STYLE)
        return RatingIconState(
            RatingIconStyle(background(style) ?: Background(null, null), border(style) ?: Border(null, 0.0, 0.0)),
            json.getString(ICON)
        )
    }

    /**
     * Width is mandatory, and height defaults to -2.0. Margin and padding are zero when absent,
     * and display defaults to true. The focus flag is true whenever the "focused" key exists,
     * whatever its value.
     */
    private fun inAppStyle(json: JSONObject): InAppStyle = InAppStyle(
        json.optDouble(HEIGHT, -2.0),
        json.getDouble(WIDTH),
        margin(json.optJSONObject(MARGIN)),
        padding(json.optJSONObject(PADDING)),
        json.optBoolean(DISPLAY, true),
        json.has(FOCUSED),
        alignment(json, VIEW_ALIGNMENT)
    )

    /**
     * When an animation object lacks entry or exit, optString gives an empty name, which
     * animation() maps to -1. An empty display_size gives null, and an unknown one throws.
     */
    private fun containerStyle(json: JSONObject): ContainerStyle = ContainerStyle(
        inAppStyle(json),
        border(json),
        background(json),
        json.optJSONObject(ANIMATION)?.let { Animation(animation(it.optString(ENTRY)), animation(it.optString(EXIT))) },
        json.optString(DISPLAY_SIZE).takeIf { it.isNotEmpty() }?.let { DisplaySize.valueOf(it) },
        alignment(json, CONTENT_ALIGNMENT)
    )

    /**
     * The font is mandatory and is parsed once, so it can also serve as the focused style's
     * fallback. initial_state defaults to VISIBLE, an unknown value throws, and maxLines defaults
     * to -1.
     */
    private fun textStyle(json: JSONObject): TextStyle {
        val font = font(json.getJSONObject(FONT))
        return TextStyle(
            inAppStyle(json), font, background(json), border(json),
            alignment(json, CONTENT_ALIGNMENT),
            VisibilityType.valueOf(json.optString(INITIAL_STATE, VisibilityType.VISIBLE.name)),
            json.optInt(MAX_LINES, -1),
            focusedStateStyle(json, font)
        )
    }

    /**
     * Buttons share the text rules for font and focus. min_height defaults to 0.0.
     */
    private fun buttonStyle(json: JSONObject): ButtonStyle {
        val font = font(json.getJSONObject(FONT))
        return ButtonStyle(
            inAppStyle(json), font, background(json), border(json),
            json.optDouble(MINIMUM_HEIGHT, 0.0),
            alignment(json, CONTENT_ALIGNMENT),
            focusedStateStyle(json, font)
        )
    }

    /**
     * The focused look of a text or button; without a font of its own it keeps [font].
     */
    private fun focusedStateStyle(json: JSONObject, font: Font): FocusedStateTextStyle? =
        json.optJSONObject(FOCUSED_KEY)?.let {
            // Background and border come only from the focused object. When they are absent there
            // they are null, not the unfocused ones. has_start_focus defaults to false.
            FocusedStateTextStyle(
                it.optJSONObject(FONT)?.let { focusedFont -> font(focusedFont) } ?: font,
                BaseFocusedStateStyle(background(it), border(it), it.optBoolean(HAS_START_FOCUS_KEY, false))
            )
        }

    /**
     * A missing or empty value gives NONE. Unlike enumOr(), a non-empty unknown name throws
     * IllegalArgumentException.
     */
    private fun alignment(json: JSONObject, key: String): ViewAlignment =
        json.optString(key).takeIf { it.isNotEmpty() }?.let { ViewAlignment.valueOf(it) } ?: ViewAlignment.NONE

    /**
     * Either part may be absent. The color is null without a color object, and the image is null
     * without an image key.
     */
    private fun background(json: JSONObject): Background? = json.optJSONObject(BACKGROUND)?.let {
        Background(it.optJSONObject(COLOR)?.let { c -> color(c) }, if (it.has(IMAGE)) it.getString(IMAGE) else null)
    }

    /**
     * Radius and width default to 0.0 independently. The color is null when absent.
     */
    private fun border(json: JSONObject): Border? = json.optJSONObject(BORDER)?.let {
        Border(it.optJSONObject(COLOR)?.let { c -> color(c) }, it.optDouble(RADIUS, 0.0), it.optDouble(WIDTH, 0.0))
    }

    /**
     * All four channels are mandatory. Alpha is read as a double and narrowed to Float, and no
     * range is checked here.
     */
    private fun color(json: JSONObject): Color = Color(
        json.getInt(COLOR_RED),
        json.getInt(COLOR_GREEN),
        json.getInt(COLOR_BLUE),
        json.getDouble(COLOR_ALPHA).toFloat()
    )

    /**
     * The name defaults to an empty string. Size and color are mandatory.
     */
    private fun font(json: JSONObject): Font =
        Font(json.optString(FONT_NAME, ""), json.getDouble(SIZE).toFloat(), color(json.getJSONObject(COLOR)))

    /**
     * A null object gives all zeros, and each side defaults on its own. For example, {"left": 8}
     * gives left 8 and right, top and bottom 0.
     */
    private fun margin(json: JSONObject?): Margin = Margin(
        json?.optDouble(LEFT, 0.0) ?: 0.0,
        json?.optDouble(RIGHT, 0.0) ?: 0.0,
        json?.optDouble(TOP, 0.0) ?: 0.0,
        json?.optDouble(BOTTOM, 0.0) ?: 0.0
    )

    /**
     * Reuses margin()'s defaults and copies the four sides into a Padding.
     */
    private fun padding(json: JSONObject?): Padding = margin(json).let { Padding(it.left, it.right, it.top, it.bottom) }

    /**
     * The animation resource for a name; -1 for none or a name this library has no animation for.
     */
    private fun animation(name: String): Int = when (name) {
        // Names are compared exactly. A lower-case "slide_up" would fall through to -1.
        IN_APP_ANIMATION_SLIDE_UP -> R.anim.slide_up
        IN_APP_ANIMATION_SLIDE_DOWN -> R.anim.slide_down
        IN_APP_ANIMATION_SLIDE_LEFT -> R.anim.slide_left
        IN_APP_ANIMATION_SLIDE_RIGHT -> R.anim.slide_right
        IN_APP_ANIMATION_FADE_IN -> R.anim.fade_in
        IN_APP_ANIMATION_FADE_OUT -> R.anim.fade_out
        else -> -1
    }

    /**
     * Keeps the payload's order. Every element must be an object.
     */
    private fun actions(json: JSONArray): List<Action> = json.objects().map { action(it) }

    /**
     * An unknown action_type throws IllegalArgumentException. Inside a batch, that turns the whole
     * campaign into an error entry.
     */
    private fun action(json: JSONObject): Action {
        val type = ActionType.valueOf(json.getString(ACTION_TYPE))
        return when (type) {
            ActionType.DISMISS -> DismissAction(type)
            // value is optional and name is mandatory. A missing data_map becomes an empty map.
            ActionType.TRACK_DATA -> TrackAction(
                type,
                DataTrackType.valueOf(json.getString(TRACK_TYPE)),
                if (json.has(VALUE)) json.getString(VALUE) else null,
                json.getString(NAME),
                json.optJSONObject(ATTR_DATA_MAP)?.jsonToMap() ?: emptyMap()
            )
            // Unlike track and custom actions, a missing data_map stays null here.
            ActionType.NAVIGATE -> NavigationAction(
                type,
                NavigationType.valueOf(json.getString(NAVIGATION_TYPE)),
                json.getString(VALUE),
                json.optJSONObject(ATTR_DATA_MAP)?.jsonToMap()
            )
            ActionType.SHARE -> ShareAction(type, json.getString(VALUE))
            // The message is optional, and the value is mandatory.
            ActionType.COPY_TEXT -> CopyAction(
                type, if (json.has(MESSAGE)) json.getString(MESSAGE) else null, json.getString(VALUE)
            )
            ActionType.CALL -> CallAction(type, json.getString(VALUE))
            // Both the number and the message are mandatory for SMS.
            ActionType.SMS -> SmsAction(type, json.getString(VALUE), json.getString(MESSAGE))
            ActionType.CUSTOM_ACTION -> CustomAction(type, json.optJSONObject(ATTR_DATA_MAP)?.jsonToMap() ?: emptyMap())
            // Each condition keeps its attribute as a raw JSONObject. Its actions are parsed
            // through actions(), so a condition may itself hold further condition actions.
            ActionType.CONDITION_ACTION -> ConditionAction(
                type,
                json.getJSONArray(CONDITIONS).objects().map {
                    Condition(it.getJSONObject(ATTRIBUTE), actions(it.getJSONArray(WIDGET_ACTIONS)))
                },
                json.getInt(WIDGET_ID)
            )
            // The input type must name a UserInputType. The follow-up actions are parsed
            // recursively.
            ActionType.USER_INPUT -> UserInputAction(
                type,
                UserInputType.valueOf(json.getString(INPUT_TYPE)),
                json.getInt(WIDGET_ID),
                actions(json.getJSONArray(WIDGET_ACTIONS))
            )
            // How often permission was asked is stored on the device, not in the payload.
            ActionType.REQUEST_NOTIFICATION_PERMISSION -> RequestNotificationAction(type, -1)
            ActionType.NAVIGATE_SETTINGS_NOTIFICATIONS -> NavigateToSettingsAction(type)
            // The actions to run on a rating change are mandatory and parsed recursively.
            ActionType.RATING_CHANGE -> RatingChangeAction(type, actions(json.getJSONArray(WIDGET_ACTIONS)))
            // Only the target widget id is read for this action.
            ActionType.SET_TEXT -> SetTextAction(type, json.getInt(WIDGET_ID))
        }
    }

    /**
     * Matches constant names exactly, with case. An empty or unknown name returns default instead
     * of throwing, which is where this differs from valueOf. For example, an absent
     * template_alignment arrives as "" and yields CENTER.
     */
    private inline fun <reified T : Enum<T>> enumOr(name: String, default: T): T =
        enumValues<T>().firstOrNull { it.name == name } ?: default

    /**
     * Each element must be a JSONObject, or getJSONObject throws JSONException. The array's order
     * is kept.
     */
    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

    /**
     * Converts each element with getString, keeping the array's order.
     */
    private fun JSONArray.strings(): List<String> = (0 until length()).map { getString(it) }
}
