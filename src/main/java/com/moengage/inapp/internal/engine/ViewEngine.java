/*
 * Builds the Android view tree for one native in-app campaign from its payload on a worker thread.
 * It returns null and records a failure stat when any part cannot be built. createInApp calls
 * createPrimaryContainer, which wraps a pop-up RelativeLayout and an optional close button in an
 * outer RelativeLayout. createPopUp passes the inner container to createContainer, which recurses
 * through nested containers and sends each visible widget through createWidget to the text, image,
 * video, button, rating or custom rating builder. Sizes come from the device dimensions in
 * ViewCreationMeta, and border widths are added up down the tree so children shrink to fit inside
 * their bordered parents. Several fields are filled during the build and read later: by later
 * build steps, by createInApp, or by click and focus listeners when an event fires.
 */
package com.moengage.inapp.internal.engine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.core.content.res.ResourcesCompat;

import com.moengage.core.internal.global.GlobalResources;
import com.moengage.core.internal.logger.Logger;
import com.moengage.core.internal.model.SdkInstance;
import com.moengage.core.internal.model.ViewDimension;
import com.moengage.core.internal.utils.CoreUtils;
import com.moengage.core.internal.utils.MoEUtils;
import com.moengage.inapp.R;
import com.moengage.inapp.internal.ActionHandler;
import com.moengage.inapp.internal.InAppModuleManager;
import com.moengage.inapp.internal.UtilsKt;
import com.moengage.inapp.internal.engine.nudges.ImageNudgeBuilder;
import com.moengage.inapp.internal.engine.nudges.NudgeBuilder;
import com.moengage.inapp.internal.engine.nudges.ResizeableNudgeBuilder;
import com.moengage.inapp.internal.engine.nudges.VideoNudgeBuilder;
import com.moengage.inapp.internal.exceptions.CouldNotCreateViewException;
import com.moengage.inapp.internal.exceptions.ImageNotFoundException;
import com.moengage.inapp.internal.exceptions.VideoNotFoundException;
import com.moengage.inapp.internal.model.Border;
import com.moengage.inapp.internal.model.InAppComponent;
import com.moengage.inapp.internal.model.InAppContainer;
import com.moengage.inapp.internal.model.InAppWidget;
import com.moengage.inapp.internal.model.Margin;
import com.moengage.inapp.internal.model.NativeCampaignPayload;
import com.moengage.inapp.internal.model.Padding;
import com.moengage.inapp.internal.model.Spacing;
import com.moengage.inapp.internal.model.ViewCreationMeta;
import com.moengage.inapp.internal.model.Widget;
import com.moengage.inapp.internal.model.actions.RatingChangeAction;
import com.moengage.inapp.internal.model.customrating.CustomRatingComponent;
import com.moengage.inapp.internal.model.customrating.RatingIcon;
import com.moengage.inapp.internal.model.enums.DisplaySize;
import com.moengage.inapp.internal.model.enums.Orientation;
import com.moengage.inapp.internal.model.enums.ViewType;
import com.moengage.inapp.internal.model.enums.WidgetType;
import com.moengage.inapp.internal.model.style.ButtonStyle;
import com.moengage.inapp.internal.model.style.CloseStyle;
import com.moengage.inapp.internal.model.style.ContainerStyle;
import com.moengage.inapp.internal.model.style.ImageStyle;
import com.moengage.inapp.internal.model.style.InAppStyle;
import com.moengage.inapp.internal.model.style.RatingStyle;
import com.moengage.inapp.internal.model.style.TextStyle;
import com.moengage.inapp.internal.repository.InAppFileManager;
import com.moengage.inapp.internal.widgets.ratingbar.MoECustomRatingBar;
import com.moengage.inapp.internal.widgets.ratingbar.MoERatingBar;
import com.moengage.inapp.model.actions.Action;

import java.io.File;
import java.util.List;

/**
 * The mutable fields below carry state from one build step to the next and from the build into
 * listeners. The helpers therefore rely on the call order set by createPrimaryContainer and
 * createPopUp, not only on their arguments.
 */
public class ViewEngine extends BaseViewEngine {

    private static final String TAG = "InApp_8.6.0_ViewEngine";
    private final ViewCreationMeta viewCreationMeta;
    private final NativeCampaignPayload payload;
    private final InAppFileManager imageManager;
    private final ViewDimension parentViewDimensions;
    /**
     * Status bar height in px, taken from ViewCreationMeta. setPrimaryContainerDimensions adds it
     * to the top margin of pop-up and full-screen templates.
     */
    private final int statusBarHeight;
    /**
     * Display density of the constructor's context. It turns the dp constants and the border
     * widths from the payload into px, e.g. a 2 dp border at density 3.0 becomes 6 px.
     */
    private final float densityScale;
    private final WidgetFactory widgetFactory;
    private final SdkInstance sdkInstance;
    /**
     * Set by createButton when a button's focused-state style asks for start focus. createInApp
     * hands it to handleBackPress instead of the root view. It stays null when no button asks.
     */
    private View startFocusView = null;
    /**
     * The close button constants are in dp and are multiplied by densityScale where they are used.
     * At density 3.0 the button is 126 px square, its icon is scaled to 72 px, it has 18 px of
     * padding, and it is shifted by 63 px.
     */
    private static final int CLOSE_BUTTON_SIZE = 42;
    private static final int CLOSE_BUTTON_PADDING = 6;
    private static final int CLOSE_BUTTON_MARGIN = 21;
    private static final int CLOSE_BUTTON_IMAGE_SIZE = 24;
    /**
     * Id of the container that createPopUp passes to createContainer. createContainer compares
     * each container's id against it to tell the pop-up's own LinearLayout apart from nested ones.
     */
    private int popUpId;
    /**
     * Set in createPrimaryContainer after createPopUp returns and before alignCloseButton runs.
     * For pop-up templates the close button is anchored to this view's id.
     */
    private View popUpView;
    /**
     * Border space in px taken up by the primary container, i.e. twice its border width, or 0
     * without both background and border. It must be set before createPopUp, which adds the pop-up
     * container's own border to it.
     */
    private ViewDimension primaryContainerExcludeDimen;
    /**
     * Root of the finished view, assigned only after createPrimaryContainer returns. Click, focus
     * and rating listeners read the field when the event fires, not when they are attached, so
     * they see the completed view.
     */
    private View inAppView;

    /**
     * Built by the constructor for NON_INTRUSIVE templates. createImageView (resizeable GIFs) and
     * createVideoView replace it, so setPrimaryContainerDimensions and styleContainer use
     * whichever builder the widgets left behind.
     */
    private NudgeBuilder nudgeBuilder = null;

    public ViewEngine(Context context, SdkInstance sdkInstance, NativeCampaignPayload payload,
            ViewCreationMeta viewCreationMeta) {
        // The base class and the widget factory get the application context. The file manager and
        // the density lookup use the context that was passed in.
        super(context.getApplicationContext(), payload, viewCreationMeta);
        this.sdkInstance = sdkInstance;
        this.payload = payload;
        imageManager = new InAppFileManager(context, sdkInstance);
        parentViewDimensions = viewCreationMeta.getDeviceDimensions();
        statusBarHeight = viewCreationMeta.getStatusBarHeight();
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        this.densityScale = displayMetrics.density;
        widgetFactory = new WidgetFactory(context.getApplicationContext(), sdkInstance,
                viewCreationMeta, payload, densityScale);
        this.viewCreationMeta = viewCreationMeta;
        // Only NON_INTRUSIVE templates get a builder up front. For other templates the field stays
        // null unless an image or video widget creates one.
        if (payload.getTemplateType().equals("NON_INTRUSIVE")) {
            nudgeBuilder = new NudgeBuilder(sdkInstance, viewCreationMeta, payload, densityScale);
        }
    }

    @Override
    @SuppressLint("WrongThread")
    @WorkerThread
    @Nullable
    public View createInApp() {
        // Every failure below, whether thrown or a null view, ends in a null return. Callers never
        // receive a half-built view.
        try {
            sdkInstance.logger.log(() -> TAG + " createInApp() : Will try to create in-app view for campaign-id: "
                    + payload.getCampaignId());
            sdkInstance.logger.log(() -> TAG + " createInApp() : Device Dimensions: "
                    + parentViewDimensions + " Status Bar height: " + statusBarHeight);

            // Builds the whole tree synchronously. GIF loads inside it are posted to the main
            // thread and finish later.
            inAppView = createPrimaryContainer(payload.getPrimaryContainer());
            if (inAppView == null) {
                return null;
            }
            sdkInstance.logger.log(() -> TAG + " createInApp() : InApp creation complete, returning created view.");

            final ContainerStyle style = (ContainerStyle) payload.getPrimaryContainer().style;
            // An entry value of -1 means no entry animation. Any other value is loaded as an
            // animation resource for the root view.
            if (style.getAnimation() != null && style.getAnimation().getEntry() != -1) {
                final Animation animation = AnimationUtils
                        .loadAnimation(super.getContext(), style.getAnimation().getEntry());
                // setFillAfter(true) keeps the view in the animation's final state after it ends,
                // so it does not snap back to the starting frame.
                animation.setFillAfter(true);
                inAppView.setAnimation(animation);
            }
            inAppView.setClickable(true); // avoid touches to be dispatched to background
            // Back-press handling is attached to the start-focus button if one was marked, and to
            // the root view otherwise.
            ViewEngineUtilsKt.handleBackPress(sdkInstance, super.getContext(), startFocusView == null ? inAppView : startFocusView,
                    inAppView, payload);
            return inAppView;
        } catch (Throwable t) {
            sdkInstance.logger.log(Logger.ERROR, t, () -> TAG + " createInApp() : ");
            // Only three failure types map to distinct campaign stat codes: a missing Glide
            // library, a failed image or GIF fetch, and a failed video fetch. Other exceptions,
            // such as CouldNotCreateViewException or IllegalStateException, are only logged.
            if (t instanceof UnsupportedOperationException) {
                updateStatForCampaign(payload, "IMP_GIF_LIB_MIS", sdkInstance);
            } else if (t instanceof ImageNotFoundException) {
                updateStatForCampaign(payload, "IMP_IMG_FTH_FLR", sdkInstance);
            } else if (t instanceof VideoNotFoundException) {
                updateStatForCampaign(payload, "IMP_VDO_FTH_FLR", sdkInstance);
            }
            return null;
        }
    }

    private View createPrimaryContainer(final InAppContainer container) throws CouldNotCreateViewException,
            ImageNotFoundException, IllegalStateException, VideoNotFoundException {
        sdkInstance.logger.log(() -> TAG + " createPrimaryContainer() : will create primary container");
        // Outer RelativeLayout of the campaign. It holds the pop-up view, the optional close
        // button and, when the background has content, a background image at index 0.
        RelativeLayout arrangeButton = new RelativeLayout(getContext());
        final ContainerStyle containerStyle = (ContainerStyle) container.style;
        // Starts the running border exclusion from zero. For example, a 2 dp border at density 3.0
        // with a background gives 12 px in both width and height.
        primaryContainerExcludeDimen = getStyleDimensionsToExclude(container, new ViewDimension(0, 0));
        // Containers get ids offset by 20000 and widgets by 30000. A container and a widget with
        // the same payload id, e.g. 5, therefore become views 20005 and 30005.
        arrangeButton.setId(20000 + container.getId());
        View view = null;
        // Uses the first CONTAINER entry of the primary container's widget list as the pop-up.
        // Without one the build fails with IllegalStateException.
        Widget widget = getWidgetFromList(container.widgets, WidgetType.CONTAINER);
        if (widget == null) {
            throw new IllegalStateException("Unexpected Widget type");
        }
        view = createPopUp((InAppContainer) widget.getInAppWidget(), arrangeButton);
        if (view == null) {
            throw new CouldNotCreateViewException(
                    "One of the container/widget creation wasn't successful cannot create view further");
        }
        popUpView = view;
        arrangeButton.addView(view);
        // Uses the first WIDGET entry as the close button. The entry is required even when its
        // style hides it, and any view type other than CLOSE_BUTTON is rejected.
        widget = getWidgetFromList(container.widgets, WidgetType.WIDGET);
        if (widget == null) {
            throw new IllegalStateException("Unexpected Widget type");
        }
        final InAppWidget closeWidget = (InAppWidget) widget.getInAppWidget();
        if (closeWidget.getViewType() != ViewType.CLOSE_BUTTON) {
            throw new IllegalStateException("Unexpected Widget type. Expected widget type is close button.");
        }

        // Sizes the primary container from the device dimensions and its style. The height
        // computed here is then raised to the measured content height when that is larger.
        ViewDimension campaignDimensions =
                ViewEngineUtilsKt.getViewDimensionsFromPercentage(parentViewDimensions, containerStyle);
        sdkInstance.logger.log(() -> TAG + " createPrimaryContainer() : Campaign Dimension: " + campaignDimensions);

        // Measures the outer layout with the pop-up already added, so the computed height reflects
        // the real content.
        ViewDimension computedDimensions = getUnspecifiedViewDimension(arrangeButton);
        sdkInstance.logger.log(() -> TAG + " createPrimaryContainer() : Computed Dimension: " + computedDimensions);

        // set height and width of popup basis given value and primary
        // container's dimensions
        campaignDimensions.height =
                Math.max(campaignDimensions.height, computedDimensions.height);

        // The close button is created and added only when its style says to display it. Its height
        // is capped by the primary container height computed above.
        if (closeWidget.getComponent().style.getDisplay()) {
            view = createCloseButton(closeWidget, campaignDimensions);
            alignCloseButton(view, (CloseStyle) closeWidget.getComponent().style);
            arrangeButton.addView(view);
        }

        // Layout params and padding are set before styling, so styleContainer works with the final
        // campaign dimensions.
        setPrimaryContainerDimensions(container, campaignDimensions, arrangeButton);
        styleContainer(arrangeButton, (ContainerStyle) container.style,
                campaignDimensions, true, primaryContainerExcludeDimen);

        // Clips children to the view's outline, so content and the background image follow the
        // shape of the container's background, such as rounded corners.
        arrangeButton.setClipToOutline(true);

        sdkInstance.logger.log(() -> TAG + " createPrimaryContainer() : creation completed.");
        return arrangeButton;
    }

    /**
     * Linear search that returns the first widget of the requested type, or null when none
     * matches. Later widgets of the same type are ignored.
     */
    private Widget getWidgetFromList(
            final List<Widget> widgetList, final WidgetType widgetType) {
        for (Widget widget : widgetList) {
            if (widget.getType() == widgetType) {
                return widget;
            }
        }
        return null;
    }

    private void alignCloseButton(View view, CloseStyle style) {
        // The cast assumes createCloseButton already attached RelativeLayout.LayoutParams, which
        // it always does.
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        switch (style.getPosition()) {
            case LEFT:
                // In pop-up templates the button is anchored to the pop-up's top-left corner. Its
                // left margin is the style's margin minus 21 dp, so at density 3.0 a 90 px margin
                // becomes 27 px. Other templates pin the button to the parent's left edge.
                if (payload.getTemplateType().equals("POP_UP")) {
                    layoutParams.addRule(RelativeLayout.ALIGN_TOP, popUpView.getId());
                    layoutParams.addRule(RelativeLayout.ALIGN_LEFT, popUpView.getId());
                    layoutParams.leftMargin += (ViewEngineUtilsKt.transformViewDimension(style.getMargin().left,
                            parentViewDimensions.width) - CLOSE_BUTTON_MARGIN * densityScale);
                } else {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                }
                break;
            case RIGHT:
                // Mirrors the left case for the right edge. The style's right margin, reduced by
                // 21 dp, is added to the existing right margin, and the button is anchored to the
                // pop-up's top-right corner.
                if (payload.getTemplateType().equals("POP_UP")) {
                    layoutParams.rightMargin += (ViewEngineUtilsKt.transformViewDimension(style.getMargin().right,
                            parentViewDimensions.width) - CLOSE_BUTTON_MARGIN * densityScale);
                    layoutParams.addRule(RelativeLayout.ALIGN_TOP, popUpView.getId());
                    layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, popUpView.getId());
                } else {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                }
                break;
            default:
                //keep the alignment as it is
                break;
        }
        // Applies to pop-up templates for every position, including the default case. The negative
        // top margin lifts the button 21 dp above the pop-up's top edge so it overlaps the corner.
        if (payload.getTemplateType().equals("POP_UP")) {
            //either left or right alignment we should move up the close button
            layoutParams.topMargin -= (int) (CLOSE_BUTTON_MARGIN * densityScale);
        }
        view.setLayoutParams(layoutParams);
    }

    private View createCloseButton(final InAppWidget widget, final ViewDimension primaryContainerDimension) {

        sdkInstance.logger.log(() -> TAG + " createCloseButton() : Will create close button. " + widget);
        // Tries the payload's image first and falls back to the bundled close drawable when no
        // bitmap comes back. The button is therefore always created, even when the fetch fails.
        Bitmap bitmap = imageManager.getImageFromUrl(super.getContext(),
                widget.getComponent().content, payload.getCampaignId());
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getContext().getResources(),
                    R.drawable.moengage_inapp_close);
        }

        final ImageView closeButton = new ImageView(getContext());
        int closeButtonSize = (int) (CLOSE_BUTTON_SIZE * densityScale);
        // Width is fixed at 42 dp. Height is the smaller of 42 dp and the container height, so a
        // container only 100 px tall at density 3.0 gets a 100 px high button.
        final ViewDimension finalClosedDimension = new ViewDimension(
                closeButtonSize,
                Math.min(closeButtonSize, primaryContainerDimension.height));
        int finalScaleSize = (int) (CLOSE_BUTTON_IMAGE_SIZE * densityScale);
        // The icon is scaled to 24 dp square regardless of the source bitmap's size. The 6 dp
        // padding on each side then centres it inside the 42 dp button.
        bitmap = ViewEngineUtilsKt.getScaledBitmap(bitmap, new ViewDimension(finalScaleSize, finalScaleSize));
        closeButton.setImageBitmap(bitmap);

        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                finalClosedDimension.width,
                finalClosedDimension.height);

        int spacing = (int) (CLOSE_BUTTON_PADDING * densityScale);
        final Spacing padding = new Spacing(spacing, spacing, spacing, spacing);
        closeButton.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        closeButton.setLayoutParams(layoutParams);
        closeButton.setClickable(true); // avoid touches to be dispatched to background
        // The close behaviour comes entirely from the payload's actions. With a null action list
        // the button has no click listener.
        addAction(closeButton, widget.getActions());
        return closeButton;
    }

    @SuppressLint("ResourceType")
    private View createPopUp(
            final InAppContainer container, final RelativeLayout arrangeButton) throws CouldNotCreateViewException,
            ImageNotFoundException, VideoNotFoundException {
        final RelativeLayout popUp = new RelativeLayout(getContext());
        // Must be set before createContainer runs, so the pop-up's own LinearLayout recognises
        // itself and gets RelativeLayout.LayoutParams.
        popUpId = container.getId();

        // The exclusion passed down is the primary container's border space plus the pop-up
        // container's own. Widgets deeper in the tree subtract this total from their widths.
        View popUpContainerView = createContainer(container, arrangeButton,
                getStyleDimensionsToExclude(container, new ViewDimension(primaryContainerExcludeDimen.width,
                        primaryContainerExcludeDimen.height)));
        if (popUpContainerView == null) {
            throw new CouldNotCreateViewException(
                    "One of the container/widget creation wasn't successful cannot create view further");
        }

        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ContainerStyle containerStyle = (ContainerStyle) container.style;
        // The pop-up's margins are scaled against the device size: left and right against its
        // width, top and bottom against its height.
        addMarginToLayout(layoutParams, container.style);
        popUp.setLayoutParams(layoutParams);

        Spacing padding = transformPadding(containerStyle.getPadding());
        popUp.setPadding(padding.left, padding.top, padding.right, padding.bottom);

        ViewDimension campaignDimensions =
                ViewEngineUtilsKt.getViewDimensionsFromPercentage(parentViewDimensions, container.style);

        // Width comes from the pop-up style; height is the measured height of the built content
        // view, since the pop-up wraps its content.
        ViewDimension calculatedDimensions =
                new ViewDimension(campaignDimensions.width,
                        getUnspecifiedViewDimension(popUpContainerView).height);
        sdkInstance.logger.log(() -> TAG + " createPopUp() : Pop up view Dimensions: " + calculatedDimensions);
        // Styling runs before the content view is added. A background image inserted at index 0
        // therefore sits under the content either way.
        styleContainer(popUp, containerStyle, calculatedDimensions,
                false, primaryContainerExcludeDimen);
        popUp.addView(popUpContainerView);
        ViewEngineUtilsKt.alignContainer(sdkInstance, popUp, payload.getAlignment());

        // setting default id on popup view
        popUp.setId(12345);

        return popUp;
    }

    private View createContainer(
            final InAppContainer container, final RelativeLayout primaryContainerView, ViewDimension containerToExclude) throws
            CouldNotCreateViewException, ImageNotFoundException, VideoNotFoundException {
        LinearLayout linearLayout = new LinearLayout(getContext());

        // Any orientation other than HORIZONTAL or VERTICAL leaves the LinearLayout's default
        // orientation.
        switch (container.orientation) {
            case HORIZONTAL:
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                break;
            case VERTICAL:
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                break;
        }

        View view = null;
        for (Widget widget :
                container.widgets) {
            switch (widget.getType()) {
                case CONTAINER:
                    InAppContainer inAppContainer = (InAppContainer) widget.getInAppWidget();
                    // Hidden containers and widgets are skipped with continue. They add no view
                    // and do not reach the null check.
                    if (!inAppContainer.style.getDisplay()) {
                        sdkInstance.logger.log(() -> TAG + " createContainer() : Display type of container is false. Will not create container. "
                                + inAppContainer);
                        continue;
                    }
                    // Nested containers recurse with this container's border added to the
                    // exclusion, so each level of nesting narrows its children further.
                    view = createContainer(inAppContainer,
                            primaryContainerView, getStyleDimensionsToExclude(container, containerToExclude));

                    break;
                case WIDGET:
                    InAppWidget inAppWidget = (InAppWidget) widget.getInAppWidget();
                    if (!inAppWidget.getComponent().style.getDisplay()) {
                        sdkInstance.logger.log(() -> TAG + " createContainer() : Display type of widget is false. Will not create widget. "
                                + inAppWidget);
                        continue;
                    }
                    view = createWidget(inAppWidget, container.orientation,
                            primaryContainerView, getStyleDimensionsToExclude(container, containerToExclude));
                    break;
            }

            // Fails the whole build as soon as any visible child comes back null.
            if (view == null) {
                throw new CouldNotCreateViewException(
                        "One of the container/widget creation wasn't successful cannot create view further");
            }

            linearLayout.addView(view);
        }
        sdkInstance.logger.log(() -> TAG + " createContainer() : " + container.style);
        // Only the pop-up's own container, matched by popUpId, gets RelativeLayout params, because
        // its parent is a RelativeLayout. Nested containers get LinearLayout params.
        setViewDimensionsPopUp(linearLayout, container.style, popUpId == container.getId());

        ContainerStyle containerStyle = (ContainerStyle) container.style;
        // The cast below depends on setViewDimensionsPopUp having just set
        // LinearLayout.LayoutParams for every container that is not the pop-up.
        if (popUpId != container.getId()) {
            LinearLayout.LayoutParams layoutParams =
                    (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
            ViewEngineUtilsKt.addMarginToLayout(layoutParams, container.style, parentViewDimensions);

            linearLayout.setLayoutParams(layoutParams);
            ViewEngineUtilsKt.setLayoutGravity(layoutParams, container.orientation, containerStyle);
            Spacing padding = transformPadding(containerStyle.getPadding());
            int borderWidth = 0;
            // The border width is added to each side of the padding only when both a background
            // and a border are set, the same condition getStyleDimensionsToExclude uses. Content
            // then stays clear of the drawn border, e.g. 12 px padding plus a 6 px border gives 18
            // px.
            if (containerStyle.getBackground() != null && containerStyle.getBorder() != null) {
                borderWidth = (int) (containerStyle.getBorder().getWidth() * densityScale);
            }
            linearLayout.setPadding(padding.left + borderWidth,
                    padding.top + borderWidth, padding.right + borderWidth, padding.bottom + borderWidth);
            styleContainer(linearLayout, containerStyle);
        }
        // Content alignment applies to every container, including the pop-up's own, unlike the
        // margin, padding and styling above.
        ViewEngineUtilsKt.setContainerGravity(linearLayout, containerStyle.getContentAlignment());

        linearLayout.setId(20000 + container.getId());

        return linearLayout;
    }

    private void setViewDimensionsPopUp(
            View view, final InAppStyle style, Boolean isPopUpContainer) {
        // Height is the larger of the style's height and the measured content height. A style
        // height of 200 px with content measuring 340 px gives 340 px.
        ViewDimension campaignDimension =
                ViewEngineUtilsKt.getViewDimensionsFromPercentage(parentViewDimensions, style);
        sdkInstance.logger.log(() -> TAG + " setViewDimensionsPopUp() : Campaign Dimension " + campaignDimension);
        ViewDimension computedDimension = getUnspecifiedViewDimension(view);

        sdkInstance.logger.log(() -> TAG + " setViewDimensionsPopUp() : Computed dimension: " + computedDimension);
        // set height and width of popup basis given value and primary
        // container's dimensions
        campaignDimension.height =
                Math.max(campaignDimension.height, computedDimension.height);
        // In a full-screen display size the container fills its parent's height, whatever was
        // computed above.
        if (getPrimaryContainerStyle().getDisplaySize() == DisplaySize.FULLSCREEN) {
            campaignDimension.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        ViewGroup.LayoutParams layoutParams;
        if (isPopUpContainer) {
            layoutParams = new RelativeLayout.LayoutParams(campaignDimension.width,
                    campaignDimension.height);
        } else {
            layoutParams = new LinearLayout.LayoutParams(campaignDimension.width,
                    campaignDimension.height);
        }
        view.setLayoutParams(layoutParams);
    }

    private View createWidget(
            final InAppWidget widget, Orientation parentOrientation,
            RelativeLayout primaryContainerView,
            ViewDimension viewDimension) throws ImageNotFoundException, CouldNotCreateViewException,
            VideoNotFoundException {
        // Dispatches on the widget's view type. Any type not listed, including CLOSE_BUTTON,
        // leaves the view null and fails the build.
        sdkInstance.logger.log(() -> TAG + " createWidget() : Creating widget: " + widget);
        sdkInstance.logger.log(() -> TAG + " createWidget() : toExclude: " + viewDimension);
        View view = null;
        switch (widget.getViewType()) {
            case TEXT:
            case FEEDBACK_TEXT:
                view = createTextView(widget, parentOrientation, viewDimension);
                break;
            case IMAGE:
                view = createImageView(widget, parentOrientation, primaryContainerView, viewDimension);
                break;
            case VIDEO:
                view = createVideoView(widget, parentOrientation, primaryContainerView, viewDimension);
                break;
            case BUTTON:
                view = createButton(widget, parentOrientation, viewDimension);
                break;
            case RATING:
                view = createRatingBar(widget, parentOrientation, viewDimension);
                break;
            case CUSTOM_RATING:
                view = createCustomRatingBar(widget, parentOrientation, viewDimension);
                break;
            default:
                break;
        }

        if (view == null) {
            throw new CouldNotCreateViewException("View type not recognised. Type " + widget.getViewType());
        }
        // Every widget becomes clickable, even without actions, so touches on it do not fall
        // through to views behind the in-app.
        view.setId(30000 + widget.getId());
        view.setClickable(true);
        addAction(view, widget.getActions());
        // Focus navigation, focusability and the focus listener are set here for every widget type
        // after the type-specific builder returns.
        ViewEngineUtilsKt.addNextFocusToTheView(sdkInstance, view, widget.getNextFocusNavigation());

        boolean isFocusable = widget.getComponent().style.isFocusable();
        view.setFocusable(isFocusable);
        view.setFocusableInTouchMode(isFocusable);
        if (isFocusable) {
            // On gaining focus the key listener is attached to the focused view. On both gaining
            // and losing focus the text size is updated. Errors are logged and swallowed, so a
            // failing focus change never crashes the host app.
            view.setOnFocusChangeListener((v, hasFocus) -> {
                sdkInstance.logger.log(() -> TAG + " onFocusChange() : hasFocus: " + hasFocus);
                try {
                    if (hasFocus) {
                        ViewEngineUtilsKt.setOnKeyListener(getContext(), sdkInstance, v, inAppView, payload);
                    }
                    ViewEngineUtilsKt.updateTextSizeOnFocusChange(sdkInstance, v, widget, hasFocus);
                } catch (Throwable t) {
                    sdkInstance.logger.log(Logger.ERROR, t, () -> TAG + " onFocusChange() :");
                }
            });
        }
        return view;
    }

    private TextView createTextView(
            final InAppWidget widget, final Orientation parentOrientation, ViewDimension viewDimension) {
        sdkInstance.logger.log(() -> TAG + " createTextView() : Will create text widget: " + widget);
        final TextView textView = new TextView(getContext());
        setTextContent(textView, widget.getComponent());
        TextStyle textStyle = (TextStyle) widget.getComponent().style;
        // TextView.setTextSize(float) reads the value as scaled pixels (sp), so the font size
        // follows the user's text-size setting.
        textView.setTextSize(textStyle.getFont().getSize());
        if (textStyle.getFont().getColor() != null) {
            textView.setTextColor(ViewEngineUtilsKt.getFontColorStateList(sdkInstance, textStyle));
        }

        // Looks up a font resource in the app package by the payload's font name. getIdentifier
        // returns 0 when nothing matches, and the default typeface is kept.
        int fontResource = getContext().getResources().getIdentifier(textStyle.getFont().getName(),
                "font", getContext().getPackageName());
        if (fontResource > 0) {
            Typeface typeface = ResourcesCompat.getFont(getContext(), fontResource);
            textView.setTypeface(typeface);
        }

        ViewDimension campaignDimension =
                ViewEngineUtilsKt.getViewDimensionsFromPercentage(parentViewDimensions, widget.getComponent().style);

        // The width is reduced by the border space that enclosing containers take up. Height is
        // then forced to WRAP_CONTENT, so the text's height always follows its content.
        campaignDimension.width -= viewDimension.width;
        sdkInstance.logger.log(() -> TAG + " createTextView() : Campaign Dimension: " + campaignDimension);
        sdkInstance.logger.log(() -> TAG + " createTextView() : toExclude: " + viewDimension);
        campaignDimension.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        final Spacing padding = transformPadding(textStyle.getPadding());
        sdkInstance.logger.log(() -> TAG + " createTextView() : Padding: " + padding);
        textView.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        sdkInstance.logger.log(() -> TAG + " createTextView() : Final Dimensions: " + campaignDimension);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(campaignDimension.width,
                campaignDimension.height);
        ViewEngineUtilsKt.setLayoutGravity(layoutParams, parentOrientation, textStyle);
        Spacing margin = ViewEngineUtilsKt.transformMargin(sdkInstance, parentViewDimensions, textStyle.getMargin());
        layoutParams.setMargins(margin.left, margin.top, margin.right, margin.bottom);

        textView.setLayoutParams(layoutParams);
        GradientDrawable gradientDrawable = new GradientDrawable();
        // One GradientDrawable carries both the background colour and the border, so both are
        // applied to the text view together.
        if (textStyle.getBackground() != null && textStyle.getBackground().getColor() != null) {
            gradientDrawable.setColor(ViewEngineUtilsKt.getColor(textStyle.getBackground().getColor()));
        }

        if (textStyle.getBorder() != null) {
            ViewEngineUtilsKt.getBorder(textStyle.getBorder(), gradientDrawable, densityScale);
        }
        ViewEngineUtilsKt.applyBackgroundToView(textView, gradientDrawable, payload.getTemplateType());

        Integer rule = ViewEngineUtilsKt.viewAlignmentToGravity(textStyle.getTextAlignment());
        // A mapped alignment is combined with CENTER. With no mapping, the text is centred in
        // every template except NON_INTRUSIVE, where only feedback text is centred and other text
        // keeps the TextView default gravity.
        if (rule != null) {
            textView.setGravity(Gravity.CENTER | rule);
        } else if (!payload.getTemplateType().equals("NON_INTRUSIVE")
                || widget.getViewType() == ViewType.FEEDBACK_TEXT) {
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        }
        int visibility = textStyle.getVisibility().toViewVisibility();
        textView.setVisibility(visibility);
        // A maxLines of -1 leaves the line count unlimited. Any other value caps it and ends
        // truncated text with an ellipsis.
        if (textStyle.getMaxLines() != -1) {
            textView.setMaxLines(textStyle.getMaxLines());
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }
        return textView;
    }

    @SuppressLint("CheckResult")
    private View createImageView(
            final InAppWidget widget, Orientation parentOrientation, RelativeLayout primaryContainer,
            ViewDimension toExclude) throws ImageNotFoundException, VideoNotFoundException,
            CouldNotCreateViewException {
        sdkInstance.logger.log(() -> TAG + " createImageView() : Will create this widget: " + widget);
        boolean isGif = CoreUtils.isGif(widget.getComponent().content);
        // Glide is required for every image widget, static or GIF. The
        // UnsupportedOperationException thrown here maps to its own stat code in createInApp.
        if (!MoEUtils.hasGlideSupport()) {
            sdkInstance.logger.log(2, () -> TAG
                    + " createImageView() : Image is of gif type, gif dependency not present");
            throw new UnsupportedOperationException("Library support not found: "
                    + "Image and gif require Glide library.");
        }
        final ImageView imageView = new ImageView(getContext());
        ImageStyle style = (ImageStyle) widget.getComponent().style;
        ContainerStyle containerStyle = getPrimaryContainerStyle();
        // A GIF counts as resizeable when the primary container has a display size. Its base size
        // then comes from the primary container's style, not from the image's own.
        boolean isResizeableGif = isGif && containerStyle.getDisplaySize() != null;
        ViewDimension campaignDimension;
        if (isResizeableGif) {
            campaignDimension = ViewEngineUtilsKt.getViewDimensionsFromPercentage(parentViewDimensions, containerStyle);
        } else {
            campaignDimension = ViewEngineUtilsKt.getViewDimensionsFromPercentage(parentViewDimensions, style);
        }
        sdkInstance.logger.log(() -> TAG + " createImageView() : Campaign Dimension: " + campaignDimension);
        sdkInstance.logger.log(() -> TAG + " createImageView() : toExclude: " + toExclude);
        if (isResizeableGif) {
            nudgeBuilder = new ImageNudgeBuilder(getContext(), sdkInstance,
                    viewCreationMeta, payload, densityScale, imageView);
        }
        // For a full-screen display size the builder's full-screen dimensions replace the computed
        // width and height.
        if (containerStyle.getDisplaySize() == DisplaySize.FULLSCREEN) {
            ViewDimension fullscreenIconDimension = nudgeBuilder.getFullScreenViewDimension(containerStyle);
            sdkInstance.logger.log(() -> TAG + " createImageView(): fullscreen Dimensions: " + fullscreenIconDimension);
            campaignDimension.width = fullscreenIconDimension.width;
            campaignDimension.height = fullscreenIconDimension.height;
        }

        // The border space of the enclosing containers is subtracted in both directions before
        // loading. The loaders then derive the height again from the width and the aspect ratio.
        ViewDimension imageDimension = new ViewDimension(
                campaignDimension.width - toExclude.width,
                campaignDimension.height - toExclude.height);
        if (isResizeableGif) {
            loadGif(imageView, true, widget, style, imageDimension,
                    style.getBorder());
        } else if (isGif) {
            loadGif(imageView, false, widget, style, imageDimension,
                    style.getBorder());
        } else {
            loadBitmap(imageView, widget, imageDimension, style.getBorder());
        }
        // Copies the width and height the loaders set into FrameLayout params. Only these sizes
        // carry over from the loaders' layout params.
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(imageView.getLayoutParams().width,
                imageView.getLayoutParams().height);
        if (isResizeableGif) {
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        } else {
            ViewEngineUtilsKt.setLayoutGravity(layoutParams, parentOrientation, style);
        }
        Spacing margin = ViewEngineUtilsKt.transformMargin(sdkInstance, parentViewDimensions, style.getMargin());
        sdkInstance.logger.log(() -> TAG + " createImageView() : Image marginSpacing: " + margin);
        layoutParams.setMargins(margin.left, margin.top, margin.right, margin.bottom);

        imageView.setLayoutParams(layoutParams);

        final Spacing padding = transformPadding(style.getPadding());
        sdkInstance.logger.log(() -> TAG + " createImageView() : Image Padding: " + padding);
        imageView.setPadding(padding.left, padding.top, padding.right, padding.bottom);

        sdkInstance.logger.log(() -> TAG + " createImageView() : widget: " + widget + " creation completed");
        if (isResizeableGif) {
            sdkInstance.logger.log(() -> TAG
                    + " createImageView() : resizeable gif, creating container");
            // A resizeable GIF is returned inside the ImageNudgeBuilder's own view, not as the
            // bare ImageView.
            return ((ImageNudgeBuilder) nudgeBuilder).createView(parentOrientation, primaryContainer, toExclude);
        } else {
            return imageView;
        }
    }

    private Button createButton(
            final InAppWidget widget, Orientation parentOrientation, ViewDimension viewDimension) {
        sdkInstance.logger.log(() -> TAG + " createButton() : Will create button widget " + widget);
        final Button button = new Button(getContext());
        setTextContent(button, widget.getComponent());
        ButtonStyle style = (ButtonStyle) widget.getComponent().style;
        sdkInstance.logger.log(() -> TAG + " createButton() : Style: " + style);
        button.setTextSize(style.getFont().getSize());
        if (style.getFont().getColor() != null) {
            button.setTextColor(ViewEngineUtilsKt.getFontColorStateList(sdkInstance, style));
        }
        int fontResource = getContext().getResources().getIdentifier(style.getFont().getName(),
                "font", getContext().getPackageName());
        if (fontResource > 0) {
            Typeface typeface = ResourcesCompat.getFont(getContext(), fontResource);
            button.setTypeface(typeface);
        }

        ViewDimension campaignDimension =
                ViewEngineUtilsKt.getViewDimensionsFromPercentage(parentViewDimensions, widget.getComponent().style);
        sdkInstance.logger.log(() -> TAG + " createButton() : Campaign Dimension: " + campaignDimension);
        Spacing padding = transformPadding(style.getPadding());
        sdkInstance.logger.log(() -> TAG + " createButton() : Padding: " + padding);
        button.setPadding(padding.left, padding.top, padding.right, padding.bottom);

        ViewDimension calculatedDimension = getUnspecifiedViewDimension(button);
        sdkInstance.logger.log(() -> TAG + " createButton() : Calculated Dimensions: " + calculatedDimension);
        // The minimum height is converted from dp, and it replaces the style height only when it
        // exceeds the button's measured natural height. Otherwise the style height stays as is.
        final int minHeightInPx = transformToPx(style.getMinHeight());
        sdkInstance.logger.log(() -> TAG + " createButton() : Minimum height for widget: " + minHeightInPx);
        if (minHeightInPx > calculatedDimension.height) {
            campaignDimension.height = minHeightInPx;
        }
        // The border exclusion narrows buttons only in NON_INTRUSIVE templates. In other templates
        // the style width is used unchanged.
        if (payload.getTemplateType().equals("NON_INTRUSIVE")) {
            campaignDimension.width -= viewDimension.width;
        }
        sdkInstance.logger.log(() -> TAG + " createButton() : Final Dimensions: " + campaignDimension);
        LinearLayout.LayoutParams layoutParams;
        // When the primary container has a display size, buttons fill their parent's width. Only
        // the height computed above is used.
        if (getPrimaryContainerStyle().getDisplaySize() != null) {
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, campaignDimension.height);
        } else {
            layoutParams = new LinearLayout.LayoutParams(campaignDimension.width,
                    campaignDimension.height);
        }
        ViewEngineUtilsKt.setLayoutGravity(layoutParams, parentOrientation, style);
        Spacing margin = ViewEngineUtilsKt.transformMargin(sdkInstance, parentViewDimensions, style.getMargin());
        layoutParams.setMargins(margin.left, margin.top, margin.right, margin.bottom);
        button.setLayoutParams(layoutParams);

        ViewEngineUtilsKt.applyBackgroundToView(button, ViewEngineUtilsKt.getStateLisDrawable(sdkInstance, densityScale, style),
                payload.getTemplateType());
        Integer rule = ViewEngineUtilsKt.viewAlignmentToGravity(style.getTextAlignment());
        // A missing alignment mapping falls back to CENTER, so button text is centred unless the
        // payload sets an alignment.
        button.setGravity(Gravity.CENTER
                | (rule == null ? Gravity.CENTER : rule));

        if (style.getFocusedStateStyle() != null && style.getFocusedStateStyle().getHasStartFocus()) {
            // Each button that asks for start focus overwrites the field, so the last such button
            // built wins.
            startFocusView = button;
        }
        return button;
    }

    private MoERatingBar createRatingBar(
            final InAppWidget widget, Orientation parentOrientation, ViewDimension viewDimension) {
        sdkInstance.logger.log(() -> TAG + " createRatingBar() : Will create rating widget: " + widget);
        final MoERatingBar ratingBar = new MoERatingBar(getContext());
        ratingBar.setIsIndicator(false);
        RatingStyle style = (RatingStyle) widget.getComponent().style;
        // The star count comes from the style. The step size allows half-star ratings only when
        // the style permits it, otherwise whole stars.
        ratingBar.setNumStars(style.getNumberOfStars());
        if (style.isHalfStepAllowed()) {
            ratingBar.setStepSize(0.5f);
        } else {
            ratingBar.setStepSize(1f);
        }
        ratingBar.setColor(ViewEngineUtilsKt.getColor(style.getColor()));
        // Width comes from the style; height is the style's real height in dp times density, so 40
        // at density 2.0 gives 80 px.
        ViewDimension campaignDimension =
                new ViewDimension(
                        ViewEngineUtilsKt.getViewDimensionsFromPercentage(parentViewDimensions, style).width,
                        (int) (style.getRealHeight() * densityScale));
        if (payload.getTemplateType().equals("NON_INTRUSIVE")) {
            campaignDimension.width -= viewDimension.width;
        }
        sdkInstance.logger.log(() -> TAG + " createRatingBar() : Campaign dimensions: " + campaignDimension);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(campaignDimension.width,
                campaignDimension.height);
        ViewEngineUtilsKt.setLayoutGravity(layoutParams, parentOrientation, style);
        Spacing margin = ViewEngineUtilsKt.transformMargin(sdkInstance, parentViewDimensions, style.getMargin());
        layoutParams.setMargins(margin.left, margin.top, margin.right, margin.bottom);
        ratingBar.setLayoutParams(layoutParams);
        GradientDrawable drawable = new GradientDrawable();
        if (style.getBorder() != null) {
            ViewEngineUtilsKt.getBorder(style.getBorder(), drawable, densityScale);
        }

        ViewEngineUtilsKt.applyBackgroundToView(ratingBar, drawable, payload.getTemplateType());
        return ratingBar;
    }

    private void addAction(
            final View view, final List<Action> actions) {
        // A null action list leaves the view without a click listener. An empty list still gets a
        // listener that runs nothing.
        if (actions == null) {
            sdkInstance.logger.log(() -> TAG + " addAction() : View does not have any actionType.");
            return;
        }
        sdkInstance.logger.log(() -> TAG + " addAction() : Will try to execute actionType: " + actions);
        view.setOnClickListener((v) -> {
            // The current activity is looked up at click time. If none is available, the click is
            // ignored.
            final Activity activity = InAppModuleManager.INSTANCE.getActivity();
            if (activity == null) {
                sdkInstance.logger.log(() -> TAG + " addAction() : Activity is null, Returning");
                return;
            }
            final ActionHandler actionHandler = new ActionHandler(activity, sdkInstance);
            // Actions run in list order with a new ActionHandler for each click. Each receives the
            // root in-app view read from the field at click time.
            for (final Action action : actions) {
                sdkInstance.logger.log(() -> TAG + " onClick() : Will execute actionType: " + action);
                actionHandler.onActionPerformed(inAppView, action, payload);
            }
        });
    }

    private void setTextContent(TextView view, InAppComponent widget) {
        view.setText(widget.content);
        // Overrides any all-caps transformation a theme applies, so button text appears exactly as
        // given in the payload.
        view.setAllCaps(false);
    }

    private void addMarginToLayout(
            RelativeLayout.LayoutParams layoutParams, InAppStyle style) {
        Margin margin = style.getMargin();
        // Sets the margins outright rather than adding to them. Horizontal margins are scaled
        // against the device width and vertical ones against its height.
        layoutParams.leftMargin = ViewEngineUtilsKt.transformViewDimension(margin.left, parentViewDimensions.width);
        layoutParams.rightMargin = ViewEngineUtilsKt.transformViewDimension(margin.right, parentViewDimensions.width);
        layoutParams.topMargin = ViewEngineUtilsKt.transformViewDimension(margin.top, parentViewDimensions.height);
        layoutParams.bottomMargin = ViewEngineUtilsKt.transformViewDimension(margin.bottom, parentViewDimensions.height);
    }

    private ViewDimension getUnspecifiedViewDimension(final View view) {
        // A measure spec of 0 means UNSPECIFIED mode with size 0. The view reports its natural
        // size with no limit from a parent.
        view.measure(0, 0);
        return new ViewDimension(view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    private void styleContainer(LinearLayout linearLayout, ContainerStyle style) {
        // The fill colour is also set on the border drawable. The container keeps its background
        // colour when that drawable is applied.
        if (style.getBackground() != null && style.getBackground().getColor() != null) {
            linearLayout.setBackgroundColor(ViewEngineUtilsKt.getColor(style.getBackground().getColor()));
        }
        if (style.getBorder() != null) {
            final GradientDrawable border = ViewEngineUtilsKt.getBorder(style.getBorder(), densityScale);
            if (style.getBackground() != null && style.getBackground().getColor() != null) {
                border.setColor(ViewEngineUtilsKt.getColor(style.getBackground().getColor()));
            }
            ViewEngineUtilsKt.applyBackgroundToView(linearLayout, border, payload.getTemplateType());
        }
    }

    private void styleContainer(
            final RelativeLayout relativeLayout, final ContainerStyle style,
            final ViewDimension containerDimensions, final Boolean isPrimaryContainer, ViewDimension toExclude) throws
            ImageNotFoundException {
        sdkInstance.logger.log(() -> TAG + " styleContainer() : will style container");
        // Without a background this returns at once. No border drawable, background image or
        // padding update is applied, even when a border is set.
        if (style.getBackground() == null) {
            return;
        }

        int borderWidth;
        int cornerRadius;
        if (style.getBorder() != null) {
            borderWidth = (int) (style.getBorder().getWidth() * densityScale);
            cornerRadius = (int) style.getBorder().getRadius();
        } else {
            cornerRadius = 0;
            borderWidth = 0;
        }
        sdkInstance.logger.log(() -> TAG + " styleContainer() : borderWidth: " + borderWidth +
                ", borderRadius: " + cornerRadius);

        // With background content, an image view is placed behind the children. Otherwise a
        // GradientDrawable with the colour and border becomes the background.
        if (style.getBackground().getContent() != null) {
            sdkInstance.logger.log(() -> TAG + " styleContainer() : background has content.");
            if (!MoEUtils.hasGlideSupport()) {
                sdkInstance.logger.log(2, () -> TAG
                        + " styleContainer() : Image is of gif type,glide library is missing.");
                throw new UnsupportedOperationException("Library support not found: "
                        + "Image and gif require Glide library.");
            }
            final ImageView backgroundImage = new ImageView(getContext());
            final RelativeLayout.LayoutParams layoutParams;
            // With a display size the background image fills the container, and only a
            // ResizeableNudgeBuilder can finish the setup. Any other builder only produces an
            // error log.
            if (getPrimaryContainerStyle().getDisplaySize() != null) {
                layoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                if (nudgeBuilder instanceof ResizeableNudgeBuilder) {
                    ((ResizeableNudgeBuilder) nudgeBuilder).handleBackgroundImageForResizeableNudge(style, backgroundImage);
                } else {
                    sdkInstance.logger.log(Logger.ERROR, () -> TAG + " styleContainer() : error styling resizeable nudge.");
                }

            } else {

                final int height;
                // Non-primary containers shrink the image in both directions by the border
                // exclusion. The primary container shrinks only its width.
                if (!isPrimaryContainer) {
                    height = containerDimensions.height - toExclude.height;
                } else {
                    height = containerDimensions.height;
                }
                layoutParams = new RelativeLayout.LayoutParams(
                        containerDimensions.width - toExclude.width,
                        height);
            }
            backgroundImage.setLayoutParams(layoutParams);
            backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);
            // A GIF background must exist as a downloaded file. A static one is fetched as a
            // bitmap and scaled to the full container dimensions. A failure at either step throws
            // ImageNotFoundException.
            if (CoreUtils.isGif(style.getBackground().getContent())) {
                File gifFile =
                        imageManager.getGifFromUrl(style.getBackground().getContent(), payload.getCampaignId());
                if (gifFile == null || !gifFile.exists()) {
                    throw new ImageNotFoundException("Gif Download failure");
                }
                UtilsKt.loadImage(super.getContext(), sdkInstance, backgroundImage,
                        gifFile, style.getBorder(), densityScale, true);

            } else {
                Bitmap backgroundImageBitmap =
                        imageManager.getImageFromUrl(super.getContext(), style.getBackground().getContent(),
                                payload.getCampaignId());
                if (backgroundImageBitmap == null) {
                    throw new ImageNotFoundException("Image Download failure");
                }
                final Bitmap finalImageBitmap =
                        ViewEngineUtilsKt.getScaledBitmap(backgroundImageBitmap, containerDimensions);

                if (finalImageBitmap == null) {
                    throw new ImageNotFoundException("Image Scaling failure");
                }
                UtilsKt.loadImage(super.getContext(), sdkInstance, backgroundImage, finalImageBitmap,
                        style.getBorder(), densityScale, false);
            }
            // Index 0 puts the image first in the child list, so it is drawn beneath the
            // container's content.
            relativeLayout.addView(backgroundImage, 0);
        } else {
            GradientDrawable gradientDrawable = new GradientDrawable();

            if (style.getBackground().getColor() != null) {
                gradientDrawable.setColor(ViewEngineUtilsKt.getColor(style.getBackground().getColor()));
            }

            if (style.getBorder() != null) {
                ViewEngineUtilsKt.getBorder(style.getBorder(), gradientDrawable, densityScale);
            }

            ViewEngineUtilsKt.applyBackgroundToView(relativeLayout, gradientDrawable, payload.getTemplateType());
        }
        // Runs after both branches, with a border width of 0 when the style has no border.
        ViewEngineUtilsKt.updateContainerPaddingIfRequired(borderWidth, relativeLayout);
    }

    // this will convert the dp property received in request of padding to px value equivalent
    private Spacing transformPadding(
            final Padding paddingDp) {
        // A zero side stays 0 without calling the transform. The other sides are scaled against
        // the device width (left, right) or height (top, bottom).
        Spacing padding = new Spacing(
                paddingDp.left == 0.0 ? 0
                        : ViewEngineUtilsKt.transformViewDimension(paddingDp.left, parentViewDimensions.width),
                paddingDp.right == 0.0 ? 0
                        : ViewEngineUtilsKt.transformViewDimension(paddingDp.right, parentViewDimensions.width),
                paddingDp.top == 0.0 ? 0
                        : ViewEngineUtilsKt.transformViewDimension(paddingDp.top, parentViewDimensions.height),
                paddingDp.bottom == 0.0 ? 0
                        : ViewEngineUtilsKt.transformViewDimension(paddingDp.bottom, parentViewDimensions.height));

        sdkInstance.logger.log(() -> TAG + " transformPadding() : Padding: " + padding);
        return padding;
    }

    private int transformToPx(double dp) {
        // Converts dp to px with the display density, e.g. 40 dp at density 2.75 gives 110 px,
        // truncated to an int.
        return (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dp,
                        getContext().getResources().getDisplayMetrics());
    }

    private void setPrimaryContainerDimensions(
            final InAppContainer container, final ViewDimension viewDimensions,
            final RelativeLayout relativeLayout) throws CouldNotCreateViewException {
        sdkInstance.logger.log(() -> TAG + " setPrimaryContainerDimensions() : will set dimensions");
        final ContainerStyle style = (ContainerStyle) container.style;

        Spacing margin = ViewEngineUtilsKt.transformMargin(sdkInstance, parentViewDimensions, container.style.getMargin());
        // Pop-up and full-screen templates push the top margin down by the status bar height, so
        // content starts below the status bar.
        if (payload.getTemplateType().equals("POP_UP")
                || payload.getTemplateType().equals("FULL_SCREEN")) {
            margin = new Spacing(margin.left, margin.right,
                    margin.top + statusBarHeight, margin.bottom);
        }
        // NON_INTRUSIVE templates hand sizing to the current nudge builder. Other templates use
        // the computed width, fill the parent's height and take the margins above.
        if (payload.getTemplateType().equals("NON_INTRUSIVE")) {
            nudgeBuilder.setPrimaryContainerDimensions(relativeLayout, style, viewDimensions);
        } else {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    viewDimensions.width,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(
                    margin.left, margin.top, margin.right,
                    margin.bottom);
            relativeLayout.setLayoutParams(layoutParams);
        }
        // Padding is applied in every template, after the layout params are set.
        final Spacing padding = transformPadding(container.style.getPadding());
        relativeLayout
                .setPadding(padding.left, padding.top, padding.right, padding.bottom);
        sdkInstance.logger.log(() -> TAG + " setPrimaryContainerDimensions() : completed");
    }

    private void loadBitmap(final ImageView imageView, final InAppWidget widget,
            final ViewDimension campaignDimension, Border border) throws ImageNotFoundException {
        sdkInstance.logger.log(() -> TAG + " loadBitmap() : will load bitmap in ImageView.");
        // Without content no image is loaded and no layout params are set, so createImageView
        // falls back on the ImageView's existing params.
        if (widget.getComponent().content == null) {
            return;
        }
        Bitmap bitmap = imageManager.getImageFromUrl(getContext(), widget.getComponent().content,
                payload.getCampaignId());
        if (bitmap == null) {
            throw new ImageNotFoundException("Image Download failure");
        }

        ViewDimension realImageDimension =
                new ViewDimension(bitmap.getWidth(), bitmap.getHeight());
        sdkInstance.logger.log(() -> TAG + " loadBitmap() : Image dimensions: " + realImageDimension);
        // calculate height to maintain aspect ratio
        campaignDimension.height =
                (realImageDimension.height * campaignDimension.width)
                        / realImageDimension.width;
        sdkInstance.logger.log(() -> TAG + " loadBitmap() : Final dimensions: " + campaignDimension);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
                (campaignDimension.width, campaignDimension.height);
        imageView.setLayoutParams(layoutParams);
        // The bitmap is scaled to the final size before loading. A null result is reported as an
        // image failure.
        bitmap = ViewEngineUtilsKt.getScaledBitmap(bitmap, campaignDimension);
        if (bitmap == null) {
            throw new ImageNotFoundException("Image Scaling failure");
        }
        UtilsKt.loadImage(super.getContext(), sdkInstance, imageView, bitmap, border, densityScale, false);

        sdkInstance.logger.log(() -> TAG + " loadBitmap() : completed");
    }


    private void loadGif(ImageView imageView, boolean isResizeableGif, final InAppWidget widget,
            final ImageStyle imageStyle, ViewDimension campaignDimension, Border border)
            throws ImageNotFoundException {
        sdkInstance.logger.log(() -> TAG + " loadGif() : will load gif in ImageView.");
        File gifFile =
                imageManager.getGifFromUrl(widget.getComponent().content, payload.getCampaignId());

        if (gifFile == null || !gifFile.exists()) {
            throw new ImageNotFoundException("Gif Download failure");
        }
        // GIF sizes come from the style's real width and height, not from the file. A 400x200 real
        // size in an 800 px width gives a 400 px height.
        ViewDimension realDimension =
                new ViewDimension((int) imageStyle.getRealWidth(), (int) imageStyle.getRealHeight());
        sdkInstance.logger.log(() -> TAG + " loadGif() : Real dimensions: " + realDimension);

        campaignDimension.height =
                (int) (imageStyle.getRealHeight() * campaignDimension.width / imageStyle.getRealWidth());
        sdkInstance.logger.log(() -> TAG + " loadGif() : Final Dimensions: " + campaignDimension);

        // A resizeable GIF is centred in a FrameLayout and stretched to fill its bounds. Otherwise
        // it is fitted, centred, into LinearLayout params.
        if (isResizeableGif) {
            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(campaignDimension.width,
                    campaignDimension.height);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            imageView.setLayoutParams(layoutParams);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        } else {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(campaignDimension.width,
                    campaignDimension.height);
            imageView.setLayoutParams(layoutParams);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        final File imageFile = gifFile;
        // The load is posted to the main thread and completes after loadGif returns. Its errors
        // are only logged and do not reach createInApp's failure stats.
        GlobalResources.INSTANCE.getMainThread().post(() -> {
            try {
                UtilsKt.loadImage(super.getContext(), sdkInstance, imageView,
                        imageFile, border, densityScale, true);
            } catch (Throwable t) {
                sdkInstance.logger.log(Logger.ERROR, t, () -> TAG + " styleContainer() : ");
            }
        });
        sdkInstance.logger.log(() -> TAG + " loadGif() : completed");
    }

    /**
     * Every helper that needs the primary container's style goes through here. A payload with no
     * primary container fails the build with IllegalStateException.
     */
    private ContainerStyle getPrimaryContainerStyle() throws IllegalStateException {
        if (payload.getPrimaryContainer() == null) {
            throw new IllegalStateException("no primary container found");
        }
        return (ContainerStyle) payload.getPrimaryContainer().style;
    }

    private MoECustomRatingBar createCustomRatingBar(
            final InAppWidget widget, Orientation parentOrientation, ViewDimension viewDimension) {
        sdkInstance.logger.log(() -> TAG + " createCustomRatingBar() : Will create rating widget: " + widget);
        // The widget factory builds and sizes the bar. This method only attaches the rating-change
        // behaviour.
        final MoECustomRatingBar ratingBar = widgetFactory.createCustomRatingBar(widget, parentOrientation, viewDimension);
        final CustomRatingComponent customRatingComponent = (CustomRatingComponent) widget.getComponent();

        ratingBar.setOnRatingBarChangeListener((changedRatingBar, rating, fromUser) -> {
            try {
                sdkInstance.logger.log(() -> TAG + " createCustomRatingBar() : onRatingChanged() : rating: " + rating);
                // With no rating-change action among the widget's actions, rating changes do
                // nothing.
                RatingChangeAction ratingChangeAction = ViewEngineUtilsKt.filterRatingChangeActionFromList(widget.getActions());
                if (ratingChangeAction == null) {
                    sdkInstance.logger.log(() -> TAG + " createCustomRatingBar() onRatingChanged() : ratingChangeAction is null.");
                    return;
                }
                // The icon is looked up with the rating truncated to an int, so a rating of 3.0
                // uses entry 3. A null entry stops the action.
                RatingIcon ratingIcon = customRatingComponent.getRatingIcons()
                        .get((int) rating);
                if (ratingIcon == null) {
                    sdkInstance.logger.log(Logger.ERROR, () -> TAG + " createCustomRatingBar() : Couldn't find rating icon for rating " + rating);
                    return;
                }
                //now add rating text description to `set text` action
                ViewEngineUtilsKt.addContentToSetTextAction(ratingChangeAction.getActions(), ratingIcon.getDescription());
                //perform rating change action.
                final Activity activity = InAppModuleManager.INSTANCE.getActivity();
                if (activity == null) {
                    sdkInstance.logger.log(() -> TAG + " addAction() : Activity is null, Returning");
                    return;
                }

                // The rating-change action runs with a new handler and the root view from the
                // field. Any error in the listener is logged and swallowed.
                new ActionHandler(activity, sdkInstance).onActionPerformed(inAppView, ratingChangeAction, payload);
            } catch (Throwable t) {
                sdkInstance.logger.log(Logger.ERROR, t, () -> TAG + " createCustomRatingBar() : ");
            }
        });
        sdkInstance.logger.log(() -> TAG + " createCustomRatingBar() : MoECustomRatingBar created successfully.");
        return ratingBar;
    }

    private ViewDimension getStyleDimensionsToExclude(
            final InAppContainer container, ViewDimension containerToExclude) {
        sdkInstance.logger.log(() -> TAG + " getStyleDimensionsToExclude() : will set dimensions");
        final ContainerStyle style = (ContainerStyle) container.style;

        int borderWidth = 0;
        if (style.getBackground() != null && style.getBorder() != null) {
            // Border space counts only when both a background and a border are set. It matches the
            // padding added in createContainer.
            borderWidth = (int) (style.getBorder().getWidth() * densityScale);
        }

        // Counts the border on both sides and adds the parent's running total. A 6 px border under
        // a parent total of 12 px gives 24 px in each direction.
        ViewDimension toExclude = new ViewDimension(borderWidth * 2, borderWidth * 2);
        sdkInstance.logger.log(() -> TAG + " getStyleDimensionsToExclude() : primaryContainerExcludeDimen: " + primaryContainerExcludeDimen);
        sdkInstance.logger.log(() -> TAG + " getStyleDimensionsToExclude() : toExclude: " + toExclude);

        toExclude.width += containerToExclude.width;
        toExclude.height += containerToExclude.height;

        sdkInstance.logger.log(() -> TAG + " getStyleDimensionsToExclude() : completed toExclude: " + toExclude);
        return toExclude;
    }

    private View createVideoView(final InAppWidget widget, Orientation parentOrientation, RelativeLayout relativeLayout,
            ViewDimension viewDimension) throws VideoNotFoundException, CouldNotCreateViewException {
        sdkInstance.logger.log(() -> TAG + " createVideoView(): ");
        // Replaces the current nudge builder with a video builder, which then creates the view.
        // Later calls such as setPrimaryContainerDimensions use this builder.
        nudgeBuilder = new VideoNudgeBuilder(getContext(), sdkInstance, viewCreationMeta,
                payload, imageManager, densityScale, widget);
        return ((VideoNudgeBuilder) nudgeBuilder).createView(parentOrientation, relativeLayout, viewDimension);
    }

}
