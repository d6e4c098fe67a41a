package com.moengage.inapp.internal.repository.remote

import androidx.annotation.VisibleForTesting

private const val TAG = "InApp_8.8.0_ResponseParser"
private const val CAMPAIGN_ID = "campaign_id"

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
 * The leading underscore is part of the key, and JSON keys are case- and character-exact.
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
 * Camel case, unlike most keys here; JSON keys are case-sensitive, so the spelling must stay as
 * is.
 */
private const val REAL_HEIGHT = "realHeight"
private const val REAL_WIDTH = "realWidth"
private const val WIDGET_ACTION = "action"
private const val WIDGET_ACTIONS = "actions"
private const val DISPLAY = "display"
private const val PADDING = "padding"
private const val IMAGE = "image"
private const val COLOR = "color"
/**
 * Colour objects use one-letter channel keys.
 */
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
 * Same text as FOCUSED; the two are separate constants, so editing one leaves the other unchanged.
 */
private const val FOCUSED_KEY = "focused"
private const val HAS_START_FOCUS_KEY = "has_start_focus"
private const val NEXT_FOCUS_NAVIGATION_KEY = "navigation"
private const val NEXT_FOCUS_UP_NAVIGATION_KEY = "up"
private const val NEXT_FOCUS_DOWN_NAVIGATION_KEY = "down"
/**
 * Same text as RIGHT and LEFT; these are separate constants, so changing one does not change the
 * other.
 */
private const val NEXT_FOCUS_RIGHT_NAVIGATION_KEY = "right"
private const val NEXT_FOCUS_LEFT_NAVIGATION_KEY = "left"
private const val FOCUSED = "focused"
private const val VIEW_ALIGNMENT = "alignment"
private const val CONTENT_ALIGNMENT = "content_alignment"
private const val LIMIT = "limit"
private const val DATA = "data"
