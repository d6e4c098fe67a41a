/*
 * Builds the Android view tree for a native in-app campaign from its payload, on a worker thread.
 * createInApp asks for a RelativeLayout primary container. That container holds a ScrollView
 * wrapping the pop-up container and, if displayed, a close button anchored against that
 * ScrollView. Nested containers are built recursively as LinearLayouts, and leaf widgets are
 * handed to WidgetBuilder. Sizes start as percentages of the device dimensions and are raised to
 * the measured natural height when content is taller. The fields inAppView, popUpId,
 * primaryContainerExcludeDimen and startFocusView are set during primary-container creation and
 * read by later steps, so the order of calls inside createPrimaryContainer matters.
 */
package com.moengage.inapp.internal.engine

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import androidx.annotation.WorkerThread
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.ViewDimension
import com.moengage.core.internal.utils.isGif
import com.moengage.inapp.internal.CONTAINER_BASE_ID
import com.moengage.inapp.internal.IN_APP_TEMPLATE_TYPE_FULL_SCREEN
import com.moengage.inapp.internal.IN_APP_TEMPLATE_TYPE_NON_INTRUSIVE
import com.moengage.inapp.internal.IN_APP_TEMPLATE_TYPE_POP_UP
import com.moengage.inapp.internal.MODULE_TAG
import com.moengage.inapp.internal.engine.builder.WidgetBuilder
import com.moengage.inapp.internal.engine.builder.nudges.NudgeBuilder
import com.moengage.inapp.internal.engine.builder.nudges.ResizeableNudgeBuilder
import com.moengage.inapp.internal.engine.utils.getPrimaryContainerStyle
import com.moengage.inapp.internal.engine.utils.getStyleDimensionsToExclude
import com.moengage.inapp.internal.engine.utils.getViewDimensionsFromPercentage
import com.moengage.inapp.internal.engine.utils.transformMargin
import com.moengage.inapp.internal.engine.utils.transformPadding
import com.moengage.inapp.internal.engine.utils.transformViewDimension
import com.moengage.inapp.internal.exceptions.ImageNotFoundException
import com.moengage.inapp.internal.exceptions.VideoNotFoundException
import com.moengage.inapp.internal.hasRequiredGlideClasses
import com.moengage.inapp.internal.loadImage
import com.moengage.inapp.internal.model.InAppContainer
import com.moengage.inapp.internal.model.InAppWidget
import com.moengage.inapp.internal.model.NativeCampaignPayload
import com.moengage.inapp.internal.model.Spacing
import com.moengage.inapp.internal.model.ViewCreationMeta
import com.moengage.inapp.internal.model.Widget
import com.moengage.inapp.internal.model.WidgetBuilderMeta
import com.moengage.inapp.internal.model.enums.ClosePosition
import com.moengage.inapp.internal.model.enums.DisplaySize
import com.moengage.inapp.internal.model.enums.Orientation
import com.moengage.inapp.internal.model.enums.ViewType
import com.moengage.inapp.internal.model.enums.WidgetType
import com.moengage.inapp.internal.model.style.CloseStyle
import com.moengage.inapp.internal.model.style.ContainerStyle
import com.moengage.inapp.internal.model.style.InAppStyle
import com.moengage.inapp.internal.repository.InAppFileManager
import kotlin.math.max

/**
 * @suppress
 */
internal class NativeViewEngine(
    context: Context,
    private val sdkInstance: SdkInstance,
    private val payload: NativeCampaignPayload,
    viewCreationMeta: ViewCreationMeta
) :
    BaseViewEngine(context, payload, viewCreationMeta) {

    private val tag = "${MODULE_TAG}NativeViewEngine"

    /**
     * Pixels per density-independent pixel on this device. Every dp value from the style is
     * multiplied by it, so a 2 dp border at density 3.0 becomes 6 px.
     */
    private val densityScale = context.resources.displayMetrics.density

    /**
     * Builds each leaf widget for both the close button and every container child, using the same
     * meta as the nudge builder.
     */
    private val widgetBuilder: WidgetBuilder
    /**
     * Created only when the template is NON_INTRUSIVE and stays null otherwise, so nudge-specific
     * sizing runs only for that template.
     */
    private var nudgeBuilder: NudgeBuilder? = null

    /**
     * Root of the created view. It is assigned early in createPrimaryContainer so widgets built
     * afterwards receive it as rootInAppView. createInApp then reassigns it to the same layout
     * that was returned.
     */
    private lateinit var inAppView: View

    /**
     * Filled in by WidgetBuilder through updateStartFocusView. When non-null it receives
     * back-press handling instead of the root view.
     */
    private var startFocusView: View? = null

    /**
     * Payload id of the container treated as the pop-up, or -1 before createPopUp runs.
     * createContainer compares each container id against it to choose RelativeLayout params and to
     * skip margin and styling for the pop-up itself.
     */
    private var popUpId: Int = -1

    /**
     * Space the primary container's own style takes from its children. It is computed once in
     * createPrimaryContainer and passed down to the pop-up and its background. Being lateinit,
     * reading it before that assignment throws.
     */
    private lateinit var primaryContainerExcludeDimen: ViewDimension

    init {
        // Both builders share one meta object, so they size widgets against the same density,
        // device dimensions and campaign payload.
        val widgetBuilderMeta = WidgetBuilderMeta(
            context = context,
            sdkInstance = sdkInstance,
            payload = payload,
            densityScale = densityScale,
            viewCreationMeta = viewCreationMeta
        )
        if (payload.templateType == IN_APP_TEMPLATE_TYPE_NON_INTRUSIVE) {
            nudgeBuilder = NudgeBuilder(widgetBuilderMeta)
        }
        widgetBuilder = WidgetBuilder(widgetBuilderMeta)
    }

    /**
     * Builds the whole in-app view and never throws. On any failure it logs the throwable, records
     * a campaign stat for known failure types and returns null, so callers must treat null as a
     * failed render.
     */
    @SuppressLint("WrongThread")
    @WorkerThread
    override fun createInApp(): View? {
        try {
            sdkInstance.logger.log {
                "$tag createInApp() : Will try to create in-app view for campaign-id: ${payload.campaignId}"
            }

            sdkInstance.logger.log {
                " createInApp() : Device Dimensions: $viewCreationMeta"
            }

            // Building the full hierarchy happens here; everything after this only decorates the
            // finished root.
            inAppView = createPrimaryContainer(payload.primaryContainer)

            sdkInstance.logger.log {
                "$tag createInApp() : InApp creation complete, returning created view."
            }

            (payload.primaryContainer.style as ContainerStyle).animation?.let {
                // An entry value of -1 means no entry animation resource is set, so nothing is
                // attached.
                if (it.entry != -1) {
                    val animation = AnimationUtils.loadAnimation(context, it.entry)
                    // With fillAfter set, the view keeps the animation's end state after it
                    // finishes instead of jumping back to its start state.
                    animation.fillAfter = true
                    inAppView.animation = animation
                }
            }

            // A clickable view consumes the touch events it receives, so taps on empty areas of
            // the in-app stop at this root.
            inAppView.isClickable = true

            // Back press is handled on the start focus view if one was set, else on the in-app view
            handleBackPress(sdkInstance, context, startFocusView ?: inAppView, inAppView, payload)

            return inAppView
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.ERROR, t) { "$tag createInApp() : " }
            logStats(t)
            return null
        }
    }

    /**
     * Maps a failure type to a campaign stat metric. Any other throwable is logged by createInApp
     * but records no stat.
     */
    private fun logStats(e: Throwable) {
        when (e) {
            is UnsupportedOperationException -> {
                updateStatForCampaign(
                    payload = payload,
                    reason = "IMP_GIF_LIB_MIS",
                    sdkInstance = sdkInstance
                )
            }
            is ImageNotFoundException -> {
                updateStatForCampaign(
                    payload = payload,
                    reason = "IMP_IMG_FTH_FLR",
                    sdkInstance = sdkInstance
                )
            }
            is VideoNotFoundException -> {
                updateStatForCampaign(
                    payload = payload,
                    reason = "IMP_VDO_FTH_FLR",
                    sdkInstance = sdkInstance
                )
            }
        }
    }

    /**
     * Creates Primary container from payload
     */
    private fun createPrimaryContainer(container: InAppContainer): View {
        sdkInstance.logger.log {
            "$tag createPrimaryContainer() : will create primary container"
        }
        val primaryContainer = RelativeLayout(context).apply {
            // Screen-reader focusability only exists from API 28 (P); older versions fall back to
            // plain focusability so accessibility services can still reach the container.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isScreenReaderFocusable = true
            else isFocusable = true
            // Children get the first chance to take focus, and the container takes it only if none
            // of them does.
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
        // This must be assigned before any widget is built, because widgetBuilder.build reads
        // inAppView as rootInAppView.
        inAppView = primaryContainer

        val containerStyle = container.style as ContainerStyle
        // Computed against a zero parent dimension, so the result holds only the space the primary
        // style itself uses. The pop-up and its background image later subtract it.
        primaryContainerExcludeDimen =
            getStyleDimensionsToExclude(container, ViewDimension(0, 0), densityScale)

        // A container's view id is its payload id plus CONTAINER_BASE_ID, the same rule
        // createContainer uses. For example, container id 5 becomes view id 20005.
        primaryContainer.id = container.id + CONTAINER_BASE_ID

        // View to be used to align the close button
        val popupWidget = getWidgetFromList(
            widgetList = container.widgets,
            widgetType = WidgetType.CONTAINER
        ) ?: throw IllegalStateException(
            "Unexpected Widget type"
        )

        // The pop-up is built first because alignCloseButton anchors the close button to the
        // returned ScrollView's id. Only the first CONTAINER child is used; if none exists, the
        // IllegalStateException above ends in a null in-app.
        val popupContainer: View = createPopUp(
            container = popupWidget.inAppWidget as InAppContainer,
            primaryContainer = primaryContainer
        ).also {
            primaryContainer.addView(it)
        }

        // Only the first WIDGET child is taken, and the check below requires it to be a close
        // button. Any other widget type throws, and createInApp turns that into a null result.
        val widget = getWidgetFromList(
            widgetList = container.widgets,
            widgetType = WidgetType.WIDGET
        ) ?: throw IllegalStateException(
            "Unexpected Widget type"
        )

        val closeWidget = widget.inAppWidget as InAppWidget
        check(closeWidget.viewType == ViewType.CLOSE_BUTTON) { "Unexpected Widget type. Expected widget type is close button." }

        val primaryContainerDimensions =
            getViewDimensionsFromPercentage(viewCreationMeta.deviceDimensions, containerStyle)

        sdkInstance.logger.log {
            "$tag createPrimaryContainer() : Campaign Dimension: $primaryContainerDimensions"
        }
        // Measured after the pop-up was added, so this is the natural size of the pop-up content
        // with no parent limit.
        val computedDimension = getUnspecifiedViewDimension(primaryContainer)

        sdkInstance.logger.log {
            "$tag createPrimaryContainer() : Computed Dimension: $computedDimension"
        }

        // The height is the larger of the percentage height and the measured content height; 600
        // px from the percentage against 750 px measured gives 750. The width stays the percentage
        // value.
        primaryContainerDimensions.height =
            max(primaryContainerDimensions.height, computedDimension.height)

        // The close button is added after the pop-up, so it is drawn above it. When its display
        // flag is false it is neither built nor added.
        if (closeWidget.component.style.display) {
            widgetBuilder.build(
                widget = closeWidget,
                parentOrientation = container.orientation,
                primaryContainer = primaryContainer,
                toExclude = ViewDimension(0, 0),
                inAppView = inAppView,
                updateStartFocusView = { this.updateStartFocusView(it) }
            ).also {
                alignCloseButton(it, closeWidget.component.style as CloseStyle, popupContainer)
                primaryContainer.addView(it)
            }
        }

        // This sets the primary container's layout params and padding; styleContainer then adds
        // its background using the raised dimensions computed above.
        setPrimaryContainerDimensions(container, primaryContainerDimensions, primaryContainer)

        styleContainer(
            primaryContainer,
            container.style as ContainerStyle,
            primaryContainerDimensions,
            true,
            primaryContainerExcludeDimen
        )
        // Children are clipped to the view's outline, which by default comes from its background
        // drawable, so content follows the background's shape.
        primaryContainer.clipToOutline = true
        sdkInstance.logger.log {
            "$tag createPrimaryContainer() : creation completed."
        }
        return primaryContainer
    }

    private fun getWidgetFromList(widgetList: List<Widget>, widgetType: WidgetType): Widget? {
        // Returns the first match in list order, or null when no widget has that type; later
        // entries of the same type are ignored.
        return widgetList.firstOrNull { it.type == widgetType }
    }

    /**
     * For POP_UP templates the button is anchored to the pop-up's top corner and moved outward and
     * upward by FLOATING_CLOSE_BTN_DIMEN dp. Other templates pin it to the parent's left or right
     * edge. The widget view must already carry RelativeLayout.LayoutParams, otherwise the cast
     * throws.
     */
    private fun alignCloseButton(
        widgetView: View,
        style: CloseStyle,
        popupContainer: View
    ) {
        sdkInstance.logger.log {
            "$tag alignCloseButton() : "
        }
        val layoutParams = widgetView.layoutParams as RelativeLayout.LayoutParams
        when (style.position) {
            ClosePosition.LEFT -> {
                if (payload.templateType == IN_APP_TEMPLATE_TYPE_POP_UP) {
                    layoutParams.addRule(RelativeLayout.ALIGN_TOP, popupContainer.id)
                    layoutParams.addRule(RelativeLayout.ALIGN_LEFT, popupContainer.id)
                    // The left margin is the existing margin plus the style margin in px minus the
                    // offset in px. With an existing margin of 0, a style margin of 30 px and
                    // density 2.0, that is 0 + 30 − 48 = −18. The button therefore reaches 18 px
                    // past the pop-up's left edge.
                    layoutParams.leftMargin = (
                        layoutParams.leftMargin + transformViewDimension(
                            style.margin.left,
                            viewCreationMeta.deviceDimensions.width
                        ) - (FLOATING_CLOSE_BTN_DIMEN * densityScale)
                        ).toInt()
                } else {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                }
            }
            ClosePosition.RIGHT -> {
                if (payload.templateType == IN_APP_TEMPLATE_TYPE_POP_UP) {
                    // This mirrors the left case: a negative result pushes the button past the
                    // pop-up's right edge by that many pixels.
                    layoutParams.rightMargin = (
                        layoutParams.rightMargin + transformViewDimension(
                            style.margin.right,
                            viewCreationMeta.deviceDimensions.width
                        ) - (FLOATING_CLOSE_BTN_DIMEN * densityScale)
                        ).toInt()
                    layoutParams.addRule(RelativeLayout.ALIGN_TOP, popupContainer.id)
                    layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, popupContainer.id)
                } else {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                }
            }
        }
        if (payload.templateType == IN_APP_TEMPLATE_TYPE_POP_UP) {
            // This applies to both positions. At density 2.0 the top margin drops by 48 px,
            // lifting the button above the pop-up's top edge.
            layoutParams.topMargin -= (
                FLOATING_CLOSE_BTN_DIMEN *
                    densityScale
                ).toInt()
        }
        // Assigning the params back makes the view pick up the changed rules and margins on its
        // next layout.
        widgetView.layoutParams = layoutParams
        sdkInstance.logger.log {
            "$tag alignCloseButton() : alignment completed."
        }
    }

    /**
     * Creates a pop up from payload
     */
    @SuppressLint("ResourceType")
    private fun createPopUp(
        container: InAppContainer,
        primaryContainer: RelativeLayout
    ): View {
        // The pop-up content sits inside a vertical ScrollView, so content taller than the
        // available height can scroll. The ScrollView carries the pop-up's margins.
        val rootView = ScrollView(context)
        val scrollViewLayoutParams =
            RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        addMarginToLayoutParams(scrollViewLayoutParams, container.style)
        rootView.layoutParams = scrollViewLayoutParams
        rootView.isVerticalScrollBarEnabled = true
        rootView.isHorizontalScrollBarEnabled = false
        // A generated id lets alignCloseButton's RelativeLayout rules refer to this ScrollView,
        // which is what createPrimaryContainer passes in as popupContainer.
        rootView.id = View.generateViewId()

        val popUpLayout = RelativeLayout(context)

        // This must be set before createContainer runs, so that call recognises this container as
        // the pop-up. It then gives the container RelativeLayout params and leaves its styling to
        // this method.
        popUpId = container.id
        // The space to exclude adds the pop-up's own style spacing to the primary container's, so
        // widgets inside know how much room the wrappers take.
        val popUpView = createContainer(
            container = container,
            primaryContainer = primaryContainer,
            containerToExclude = getStyleDimensionsToExclude(
                container = container,
                containerToExclude = ViewDimension(
                    primaryContainerExcludeDimen.width,
                    primaryContainerExcludeDimen.height
                ),
                densityScale = densityScale
            )
        )

        val layoutParams =
            RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

        val containerStyle = container.style as ContainerStyle
        popUpLayout.layoutParams = layoutParams

        // The pop-up's padding goes on the RelativeLayout wrapper, because createContainer skips
        // styling for the pop-up container.
        transformPadding(
            containerStyle.padding,
            viewCreationMeta.deviceDimensions
        ).apply {
            popUpLayout.setPadding(left, top, right, bottom)
        }

        // The width comes from the style percentage, but the height is always the measured natural
        // height of the built content, whatever percentage height the style gives.
        val popUpDimensions = ViewDimension(
            getViewDimensionsFromPercentage(
                viewCreationMeta.deviceDimensions,
                container.style
            ).width,
            getUnspecifiedViewDimension(popUpView).height
        )

        sdkInstance.logger.log {
            "$tag createPopUp() : Pop up view Dimensions: $popUpDimensions"
        }

        // Passing false means a background image's height is also reduced by
        // primaryContainerExcludeDimen, unlike the primary container's.
        styleContainer(
            popUpLayout,
            containerStyle,
            popUpDimensions,
            false,
            primaryContainerExcludeDimen
        )

        popUpLayout.addView(popUpView)
        // The alignment from the payload is applied to the ScrollView, which is what gets
        // positioned inside the primary container.
        alignContainer(sdkInstance, rootView, payload.alignment)

        sdkInstance.logger.log {
            "$tag createPopUp() : completed"
        }

        rootView.addView(popUpLayout)
        return rootView
    }

    /**
     * Creates a view from the container
     */
    private fun createContainer(
        container: InAppContainer,
        primaryContainer: RelativeLayout,
        containerToExclude: ViewDimension
    ): View {
        sdkInstance.logger.log {
            "$tag createContainer() : "
        }
        // Children are built in payload order. Widgets or containers whose display flag is false
        // are skipped entirely and take no space.
        val containerLayout = LinearLayout(context).apply {
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }
        when (container.orientation) {
            Orientation.VERTICAL -> containerLayout.orientation = LinearLayout.VERTICAL
            Orientation.HORIZONTAL -> containerLayout.orientation = LinearLayout.HORIZONTAL
        }

        container.widgets.forEach { widget ->
            when (widget.type) {
                WidgetType.WIDGET -> {
                    val inAppWidget = widget.inAppWidget as InAppWidget
                    if (!inAppWidget.component.style.display) {
                        sdkInstance.logger.log {
                            "$tag createContainer() : Display type of widget is false. Will not create widget. $inAppWidget"
                        }
                        return@forEach
                    }

                    // Each widget gets the exclusion grown by this container's style spacing, so
                    // it is sized against the room left inside this container.
                    widgetBuilder.build(
                        widget = inAppWidget,
                        parentOrientation = container.orientation,
                        primaryContainer = primaryContainer,
                        toExclude = getStyleDimensionsToExclude(
                            container = container,
                            containerToExclude = containerToExclude,
                            densityScale = densityScale
                        ),
                        inAppView = inAppView,
                        updateStartFocusView = { this.updateStartFocusView(it) }
                    ).also {
                        containerLayout.addView(it)
                    }
                }
                WidgetType.CONTAINER -> {
                    val inAppContainer = widget.inAppWidget as InAppContainer
                    if (!inAppContainer.style.display) {
                        sdkInstance.logger.log {
                            "$tag createContainer() : Display type of container is false. Will not create container. $inAppContainer"
                        }
                        return@forEach
                    }

                    // Nested containers recurse with the grown exclusion, so each level of nesting
                    // leaves deeper children less available space.
                    createContainer(
                        container = inAppContainer,
                        primaryContainer = primaryContainer,
                        containerToExclude = getStyleDimensionsToExclude(
                            container = container,
                            containerToExclude = containerToExclude,
                            densityScale = densityScale
                        )
                    ).also {
                        containerLayout.addView(it)
                    }
                }
            }
        }
        sdkInstance.logger.log {
            "$tag createContainer() : ${container.style}"
        }

        // Fresh layout params replace any existing ones. The pop-up gets RelativeLayout params
        // because its parent is createPopUp's RelativeLayout. Nested containers get LinearLayout
        // params because their parent is another LinearLayout.
        setContainerViewDimensions(
            containerLayout,
            container.style,
            popUpId == container.id
        )

        val containerStyle = container.style as ContainerStyle
        // Only nested containers get margins, gravity and styling here; the pop-up's margin,
        // padding and background are set by createPopUp on its wrappers. The cast below relies on
        // the LinearLayout params just assigned.
        if (popUpId != container.id) {
            val layoutParams =
                containerLayout.layoutParams as LinearLayout.LayoutParams
            layoutParams.addMarginToLayoutParams(
                container.style,
                viewCreationMeta.deviceDimensions
            )
            containerLayout.layoutParams = layoutParams

            setLayoutGravity(layoutParams, container.orientation, containerStyle)
            styleContainer(containerLayout, containerStyle)
        }

        // Content alignment applies to every container, the pop-up included.
        containerLayout.setContainerGravity(containerStyle.contentAlignment)
        containerLayout.id = container.id + CONTAINER_BASE_ID

        return containerLayout
    }

    /**
     * Sets the height and width for a particular container
     */
    private fun setContainerViewDimensions(
        view: View,
        style: InAppStyle,
        isPopUpContainer: Boolean
    ) {
        // The width and height start as percentages of the device dimensions from the style.
        val campaignDimension = getViewDimensionsFromPercentage(
            viewCreationMeta.deviceDimensions,
            style
        )
        sdkInstance.logger.log {
            "$tag setContainerViewDimensions() : Campaign Dimension $campaignDimension"
        }

        // Measured after all children were added, so the computed height reflects them.
        val computedDimension = getUnspecifiedViewDimension(view)
        sdkInstance.logger.log {
            "$tag setContainerViewDimensions() : Computed dimension: $computedDimension"
        }

        // The larger height wins. Content measuring 420 px inside a 300 px percentage height gives
        // 420 px.
        campaignDimension.height =
            max(campaignDimension.height, computedDimension.height)

        // A FULLSCREEN primary display size makes every container's height MATCH_PARENT,
        // overriding the computed value.
        if (getPrimaryContainerStyle(payload).displaySize == DisplaySize.FULLSCREEN) {
            campaignDimension.height = ViewGroup.LayoutParams.MATCH_PARENT
        }

        val layoutParams = if (isPopUpContainer) {
            RelativeLayout.LayoutParams(
                campaignDimension.width,
                campaignDimension.height
            )
        } else {
            LinearLayout.LayoutParams(
                campaignDimension.width,
                campaignDimension.height
            )
        }
        view.layoutParams = layoutParams
    }

    /**
     * Add margin to the Layout params of the view
     */
    private fun addMarginToLayoutParams(
        layoutParams: RelativeLayout.LayoutParams,
        style: InAppStyle
    ) {
        // Left and right margins are converted relative to the device width, and top and bottom
        // margins relative to the device height.
        val margin = style.margin
        layoutParams.leftMargin =
            transformViewDimension(margin.left, viewCreationMeta.deviceDimensions.width)
        layoutParams.rightMargin =
            transformViewDimension(margin.right, viewCreationMeta.deviceDimensions.width)
        layoutParams.topMargin =
            transformViewDimension(margin.top, viewCreationMeta.deviceDimensions.height)
        layoutParams.bottomMargin =
            transformViewDimension(margin.bottom, viewCreationMeta.deviceDimensions.height)
    }

    /**
     * Measures with UNSPECIFIED specs in both directions, giving the view's preferred size with no
     * parent limit. As a side effect it updates the view's measured width and height.
     */
    private fun getUnspecifiedViewDimension(view: View): ViewDimension {
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        return ViewDimension(view.measuredWidth, view.measuredHeight)
    }

    /**
     * Set container's padding and background properties
     */
    private fun styleContainer(containerLayout: LinearLayout, style: ContainerStyle) {
        // The border width is added to every side of the padding only when both a background and a
        // border exist, keeping children inside the border stroke. Padding of 10 px with a 2 dp
        // border at density 2.0 gives 14 px per side.
        val padding = transformPadding(style.padding, viewCreationMeta.deviceDimensions)
        val borderWeight = if (style.background != null && style.border != null) {
            (style.border.width * densityScale).toInt()
        } else {
            0
        }
        containerLayout.setPadding(
            padding.left + borderWeight,
            padding.top + borderWeight,
            padding.right + borderWeight,
            padding.bottom + borderWeight
        )
        // This plain colour is used only when there is no border; with a border, the drawable
        // below replaces it.
        if (style.background?.color != null) {
            containerLayout.setBackgroundColor(style.background.color.getColor())
        }
        if (style.border != null) {
            // The border drawable is filled with the background colour, so one drawable carries
            // both the fill and the stroke.
            val backgroundDrawable = getBorder(style.border, densityScale)
            if (style.background?.color != null) backgroundDrawable.setColor(style.background.color.getColor())
            containerLayout.applyBackgroundToView(backgroundDrawable)
        }
    }

    private fun styleContainer(
        containerLayout: RelativeLayout,
        style: ContainerStyle,
        containerDimensions: ViewDimension,
        isPrimaryContainer: Boolean,
        toExclude: ViewDimension
    ) {
        sdkInstance.logger.log {
            "$tag styleContainer() : will style container"
        }
        // Without a background the method returns at once, so neither an image nor a border nor
        // the padding adjustment is applied.
        if (style.background == null) {
            return
        }
        if (style.background.content != null) {
            sdkInstance.logger.log {
                "$tag styleContainer() : background has content."
            }

            // Image and GIF backgrounds are loaded through Glide; the check throws
            // IllegalStateException when its classes are absent.
            check(hasRequiredGlideClasses()) {
                "Library support not found: Image and gif require Glide library."
            }

            ImageView(context).apply {
                layoutParams = getBackgroundViewSize(
                    style,
                    this,
                    containerDimensions,
                    isPrimaryContainer,
                    toExclude
                )
                scaleType = ImageView.ScaleType.FIT_XY

                // A GIF is loaded from a downloaded file, and any other image from a bitmap scaled
                // to the container dimensions. A missing GIF file or a null bitmap throws
                // ImageNotFoundException, which createInApp records as a campaign stat.
                if (isGif(style.background.content)) {
                    val gifFile =
                        InAppFileManager(context, sdkInstance).getGifFromUrl(
                            style.background.content,
                            payload.campaignId
                        )
                    if (gifFile == null || !gifFile.exists()) throw ImageNotFoundException("Gif Download failure")
                    loadImage(context, sdkInstance, this, gifFile, style.border, densityScale, true)
                } else {
                    val imageBitmap =
                        InAppFileManager(context, sdkInstance).getImageFromUrl(
                            context,
                            style.background.content,
                            payload.campaignId
                        )
                    if (imageBitmap == null) throw ImageNotFoundException("Image Download failure")
                    val scaledBitmap = getScaledBitmap(imageBitmap, containerDimensions)
                    loadImage(context, sdkInstance, this, scaledBitmap, style.border, densityScale, false)
                }
            }.also {
                // Inserted at index 0 so it is drawn beneath every other child as the background.
                containerLayout.addView(it, 0)
            }
        } else {
            addDrawableBackground(style, containerLayout)
        }

        // The border width is converted to px and truncated: 1.5 dp at density 3.0 gives 4.5,
        // which becomes 4. It is 0 when there is no border.
        val borderWeight = style.border?.let { (style.border.width * densityScale).toInt() } ?: 0

        updateContainerPaddingIfRequired(
            borderWeight,
            containerLayout
        )
    }

    private fun addDrawableBackground(style: ContainerStyle, containerLayout: RelativeLayout) {
        // Builds one GradientDrawable holding the background colour and, if present, a border that
        // getBorder applies to it.
        GradientDrawable().apply {
            if (style.background?.color != null) {
                setColor(style.background.color.getColor())
            }

            if (style.border != null) {
                getBorder(style.border, this, densityScale)
            }

            containerLayout.applyBackgroundToView(this)
        }
    }

    /**
     * Any non-null primary display size makes the image fill its parent and lets a
     * ResizeableNudgeBuilder adjust it. Otherwise the image gets explicit pixel sizes with the
     * exclusion subtracted.
     */
    private fun getBackgroundViewSize(
        style: ContainerStyle,
        imageView: ImageView,
        containerDimensions: ViewDimension,
        isPrimaryContainer: Boolean,
        toExclude: ViewDimension
    ): RelativeLayout.LayoutParams? {
        var layoutParams: RelativeLayout.LayoutParams? = null
        if (getPrimaryContainerStyle(payload).displaySize != null) {
            layoutParams =
                RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )

            // Only a ResizeableNudgeBuilder can adjust the image here; any other builder just logs
            // an error, and the image keeps its MATCH_PARENT size.
            nudgeBuilder.let { nudgeBuilder ->
                if (nudgeBuilder is ResizeableNudgeBuilder) {
                    nudgeBuilder.handleBackgroundImageForResizeableNudge(
                        style,
                        imageView
                    )
                } else {
                    sdkInstance.logger.log(Logger.ERROR) { "$tag getBackgroundViewSize() : error styling resizeable nudge." }
                }
            }
        } else {
            // A container of 900×1200 px with 40×60 px to exclude gives 860×1140 for the pop-up.
            // For the primary container it gives 860×1200, because only its width is reduced.
            layoutParams =
                RelativeLayout.LayoutParams(
                    containerDimensions.width - toExclude.width,
                    if (isPrimaryContainer) {
                        containerDimensions.height
                    } else {
                        containerDimensions.height - toExclude.height
                    }
                )
        }
        return layoutParams
    }

    /**
     * Sets a primary Containers dimension and position
     */
    private fun setPrimaryContainerDimensions(
        container: InAppContainer,
        campaignDimensions: ViewDimension,
        containerLayout: RelativeLayout
    ) {
        sdkInstance.logger.log {
            "$tag setPrimaryContainerDimensions() : will set dimensions"
        }
        val containerStyle = container.style as ContainerStyle
        var spacing =
            transformMargin(viewCreationMeta.deviceDimensions, container.style.margin)
        // POP_UP and FULL_SCREEN templates add the status bar height to the top margin. A 16 px
        // top margin with a 72 px status bar becomes 88 px.
        if (payload.templateType == IN_APP_TEMPLATE_TYPE_POP_UP || payload.templateType == IN_APP_TEMPLATE_TYPE_FULL_SCREEN) {
            spacing = Spacing(
                spacing.left,
                spacing.right,
                spacing.top + viewCreationMeta.statusBarHeight,
                spacing.bottom
            )
        }

        // NON_INTRUSIVE templates hand sizing to the nudge builder, and the spacing computed above
        // is not used on this path.
        if (payload.templateType == IN_APP_TEMPLATE_TYPE_NON_INTRUSIVE) {
            nudgeBuilder?.setPrimaryContainerDimensions(
                containerLayout,
                containerStyle,
                campaignDimensions
            )
        } else {
            // Other templates get the campaign width, the full parent height and the computed
            // margins.
            val layoutParams =
                RelativeLayout.LayoutParams(
                    campaignDimensions.width,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            layoutParams.setMargins(spacing.left, spacing.top, spacing.right, spacing.bottom)

            containerLayout.layoutParams = layoutParams
        }

        // Padding is applied on both paths, after the layout params.
        val paddingInPx =
            transformPadding(container.style.padding, viewCreationMeta.deviceDimensions)
        containerLayout.setPadding(paddingInPx.left, paddingInPx.top, paddingInPx.right, paddingInPx.bottom)

        sdkInstance.logger.log {
            "$tag setPrimaryContainerDimensions() : completed"
        }
    }

    /**
     * Updates the view that should get focus first
     */
    internal fun updateStartFocusView(view: View) {
        this.startFocusView = view
    }
}

/**
 * Close-button offset in dp, converted to px by multiplying with densityScale, so it is 48 px at
 * density 2.0.
 */
private const val FLOATING_CLOSE_BTN_DIMEN = 24

/*
 * Private constants for the close button's size and its margin.
 */
private const val CLOSE_BUTTON_SIZE = 48
private const val CLOSE_BUTTON_MARGIN = 24
