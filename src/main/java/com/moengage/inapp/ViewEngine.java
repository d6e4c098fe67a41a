package com.moengage.inapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.moengage.core.Logger;
import com.moengage.core.MoEUtils;
import com.moengage.core.SdkConfig;
import com.moengage.inapp.exceptions.CouldNotCreateViewException;
import com.moengage.inapp.exceptions.ImageNotFoundException;
import com.moengage.inapp.model.Border;
import com.moengage.inapp.model.CampaignPayload;
import com.moengage.inapp.model.Color;
import com.moengage.inapp.model.InAppComponent;
import com.moengage.inapp.model.InAppContainer;
import com.moengage.inapp.model.InAppWidget;
import com.moengage.inapp.model.Margin;
import com.moengage.inapp.model.Padding;
import com.moengage.inapp.model.Spacing;
import com.moengage.inapp.model.ViewDimension;
import com.moengage.inapp.model.Widget;
import com.moengage.inapp.model.actions.Action;
import com.moengage.inapp.model.enums.Orientation;
import com.moengage.inapp.model.enums.TemplateAlignment;
import com.moengage.inapp.model.enums.ViewType;
import com.moengage.inapp.model.enums.WidgetType;
import com.moengage.inapp.model.style.ButtonStyle;
import com.moengage.inapp.model.style.CloseStyle;
import com.moengage.inapp.model.style.ContainerStyle;
import com.moengage.inapp.model.style.ImageStyle;
import com.moengage.inapp.model.style.InAppStyle;
import com.moengage.inapp.model.style.RatingStyle;
import com.moengage.inapp.model.style.TextStyle;
import com.moengage.inapp.repository.InAppImageManager;
import com.moengage.widgets.MoERatingBar;

import java.io.File;
import java.util.List;

/*
 * Handles the creation of Java views from the In-App payload.
 */
public class ViewEngine {

    private static final String TAG = "InApp_4.2.03_ViewEngine";

    /**
     * base id for container view = container id + CONTAINER_BASE ID.
     */
    static final int CONTAINER_BASE_ID = 20000;

    /**
     * base id for widget view = widget id + WIDGET_BASE_ID.
     */
    static final int WIDGET_BASE_ID = 30000;

    private static final int CLOSE_BUTTON_SIZE = 42;
    private static final int CLOSE_BUTTON_PADDING = 6;
    private static final int CLOSE_BUTTON_MARGIN = 21;
    private static final int CLOSE_BUTTON_IMAGE_SIZE = 24;
    private static final int CLOSE_BUTTON_IMAGE_SIZE_NUDGE = 16;


    private Activity activity;
    private Context context;
    private CampaignPayload campaignPayload;
    private InAppImageManager imageManager;


    private View popUpView;
    private View inAppView;
    private float densityScale;
    private int popUpId;// container_id
    /*
     * dimensions associated with the device's parent view. This does not change during the life cycle
     * of an In-App
     */
    private ViewDimension parentViewDimensions;
    private int statusBarHeight; // required for position alignment of close button.

    /**
     * Constructor to create the create in-app UI.
     *
     * @param activity         Any Android activity will do.
     * @param campaignPayload  CampaignPayload for the required In-App.
     * @param viewCreationMeta Additional properties required to create the view.
     */
    public ViewEngine(Activity activity, CampaignPayload campaignPayload, ViewCreationMeta viewCreationMeta) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.campaignPayload = campaignPayload;
        this.imageManager = new InAppImageManager(activity.getApplicationContext());
        this.parentViewDimensions = viewCreationMeta.deviceDimensions;
        this.statusBarHeight = viewCreationMeta.statusBarHeight;
        // Density converts the dp constants above into pixels.
        this.densityScale = activity.getResources().getDisplayMetrics().density;
    }

    /**
     * Creates In-App views to be displayed on screen.
     *
     * @return view as supplied by the view engine on the basis of In-App payload, orientation etc.
     * <p>
     * Note : The top level layout chosen to hold the view for any In-App is a RelativeLayout. This
     * is done so that the InAppView can be interacted with.
     */
    //This API is run on worker thread.
    @SuppressLint("WrongThread")
    @WorkerThread
    @Nullable
    View createInApp() {
        try {
            Logger.v(TAG + " createInApp() : Will try to create in-app view for campaign-id: "
                    + this.campaignPayload.campaignId);
            Logger.v(TAG + " createInApp() : Device Dimensions: " + parentViewDimensions + "Status Bar height: "
                    + statusBarHeight);

            inAppView = createPrimaryContainer(this.campaignPayload.primaryContainer);
            if (inAppView == null) {
                return null;
            }
            handleBackPress(inAppView);

            Logger.v(TAG + " createInApp() : InApp creation complete, returning created view.");
            ContainerStyle style = (ContainerStyle) campaignPayload.primaryContainer.style;
            // An entry value of -1 means no entry animation. fillAfter keeps the view in its end
            // state after the animation.
            if (style.animation != null && style.animation.entry != -1) {

                Animation animation = AnimationUtils
                        .loadAnimation(this.context, style.animation.entry);
                animation.setFillAfter(true);
                inAppView.setAnimation(animation);
            }

            inAppView.setClickable(true); // this is to avoid click event from propagating to lower layer
            return inAppView;
        } catch (Exception e) {
            Logger.e(TAG + " createInApp() : ", e);

            // Only these two failure types are reported as campaign stats. Any other exception
            // just returns null, so no in-app is shown.
            if (e instanceof UnsupportedOperationException) {
                StatsLogger.getInstance().updateStatForCampaign(campaignPayload.campaignId, MoEUtils
                        .currentISOTime(), "IMP_GIF_LIB_MIS");
            } else if (e instanceof ImageNotFoundException) {
                StatsLogger.getInstance().updateStatForCampaign(campaignPayload.campaignId, MoEUtils.currentISOTime
                        (), "IMP_IMG_FTH_FLR");
            }
            return null;
        }
    }

    /**
     * Creates the root container for the In App.
     *
     * @param primaryContainer The in-app container model.
     * @return A relative layout with proper dimensions and style.
     * @throws CouldNotCreateViewException Entire view creation has to fail on any of the critical view
     *                                     creation issues.
     */
    private View createPrimaryContainer(InAppContainer primaryContainer) throws CouldNotCreateViewException,
            ImageNotFoundException, IllegalStateException {

        // InAppView is actually a relative layout that holds the actual PopUp and the Close
        // button
        Logger.v(TAG + " createPrimaryContainer() : ");
        RelativeLayout localParentLayout = new RelativeLayout(context);
        // Container ids are offset by 20000 and widget ids by 30000. They stay distinct as long as
        // payload ids are below 10000.
        localParentLayout.setId(CONTAINER_BASE_ID + primaryContainer.id);

        // actual in-app below
        View popUpView = null;
        // The first CONTAINER entry is the pop-up. The first WIDGET entry is taken as the close
        // button. Any later entries of either type are ignored.
        Widget primaryWidget = getWidgetFromList(primaryContainer.widgets, WidgetType.CONTAINER);
        if (primaryWidget == null) {
            throw new IllegalStateException("Unexpected Widget type");
        }

        popUpView = createPopUp((InAppContainer) primaryWidget.inAppWidget);
        if (popUpView == null) {
            throw new CouldNotCreateViewException("One of the container/widget creation wasn't successful " +
                    "cannot create view further");
        }

        // The field must be set before alignCloseButton runs, because the close button's rules
        // anchor to this view's id.
        this.popUpView = popUpView;
        localParentLayout.addView(popUpView);

        // finding close button in the list.
        Widget closeWidget = getWidgetFromList(primaryContainer.widgets, WidgetType.WIDGET);
        if (closeWidget == null) {
            throw new IllegalStateException("Unexpected Widget type");
        }

        //close widget can only be of the close-button type.
        InAppWidget inAppWidget = (InAppWidget) closeWidget.inAppWidget;
        // Any other widget in the close slot fails the whole in-app.
        if (inAppWidget.viewType != ViewType.CLOSE_BUTTON) {
            throw new IllegalStateException("Unexpected Widget type. Expected widget type is close button.");
        }

        ViewDimension actualDimension = getViewDimensionsFromPercentage(primaryContainer.style);
        Logger.v(TAG + " createPrimaryContainer() : Campaign Dimension: " + actualDimension);

        ViewDimension computedDimensions = getUnspecifiedViewDimension(localParentLayout);
        Logger.v(TAG + " createPrimaryContainer() : Computed Dimension: " + computedDimensions);

        // The height only grows. It becomes the larger of the campaign height and the
        // unconstrained measured height, so content is never cut off. The width stays at the
        // campaign width. The measurement runs after the pop-up is added and before the close
        // button is, so the button never adds to this height.
        actualDimension.height = Math.max(actualDimension.height, computedDimensions.height);
        View closeButton;

        // A hidden close button is never created, so its position is not checked either.
        if (inAppWidget.component.style.display) {
            closeButton = createCloseButton(inAppWidget, actualDimension);
            alignCloseButton(closeButton, (CloseStyle) inAppWidget.component.style);
            localParentLayout.addView(closeButton);
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(actualDimension.width,
                actualDimension.height);

        Spacing spacing = transformMargin(primaryContainer.style.margin);
        layoutParams.setMargins(spacing.left, spacing.top, spacing.right, spacing.bottom);

        localParentLayout.setLayoutParams(layoutParams);

        spacing = transformPadding(primaryContainer.style.padding);
        localParentLayout.setPadding(spacing.left, spacing.top, spacing.right, spacing.bottom);

        styleContainer(localParentLayout, (ContainerStyle) primaryContainer.style, actualDimension);

        return localParentLayout;
    }

    /**
     * Finds a widget based on the type in a widget list. This works on the assumption that the model always
     * has a widget of any type.
     *
     * @param widgetList A list of widget on which the search is to be performed
     * @param type       Widget type which is to be searched.
     */
    private Widget getWidgetFromList(List<Widget> widgetList, WidgetType type) {
        for (Widget widget : widgetList) {
            if (widget.type == type) {
                return widget;
            }
        }
        return null;
    }

    /**
     * Aligns the close button when the position of the button is provided from the Campaign payload.
     * <p>
     * Depends on the size of the close button.
     *
     * @param closeButton The close button in the design
     * @see #createPrimaryContainer(InAppContainer) This method is invoked by createPrimaryContainer()
     * after creation of close button.
     */
    private void alignCloseButton(View closeButton, CloseStyle closeStyle) throws CouldNotCreateViewException {
        // A missing close-button position fails creation of the whole in-app.
        if (closeStyle.position == null) {
            throw new CouldNotCreateViewException("Cannot create in-app position of close button is missing " +
                    "Campaign-id:" + campaignPayload.campaignId);
        }

        // These are RelativeLayout params because createCloseButton set them.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
        switch (closeStyle.position) {
            case LEFT:
                if (campaignPayload.templateType.equals("POP_UP")) {
                    lp.addRule(RelativeLayout.ALIGN_TOP, popUpView.getId());
                    lp.addRule(RelativeLayout.ALIGN_LEFT, popUpView.getId());
                    float marginFromLeft = transformViewDimension(closeStyle.margin.left, parentViewDimensions.width);
                    // For POP_UP, the payload margin (percent of device width) is shifted back by
                    // 21dp, which is half the 42dp button. The button therefore straddles the
                    // pop-up's left edge. At density 2 with a zero margin, the left margin becomes
                    // -42 px on an 84 px button. The compound += quietly narrows the float result
                    // to int.
                    lp.leftMargin += marginFromLeft - CLOSE_BUTTON_MARGIN * densityScale;
                } else if ("EMBEDDED".equals(campaignPayload.templateType)) {
                    lp.addRule(RelativeLayout.ALIGN_TOP, popUpView.getId());
                    lp.addRule(RelativeLayout.ALIGN_LEFT, popUpView.getId());
                } else {
                    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    if (SdkConfig.getConfig().isNavBarOptedOut) {
                        // For templates other than POP_UP and EMBEDDED, the button is pinned to
                        // the screen side. When the nav-bar opt-out flag is set, it is pushed
                        // below the status bar.
                        lp.topMargin = statusBarHeight;
                    }
                }
                break;
            case RIGHT:
                if (campaignPayload.templateType.equals("POP_UP")) {
                    float marginFromRight = transformViewDimension(closeStyle.margin.right, parentViewDimensions
                            .width);
                    // This mirrors the LEFT case: a percent of device width, minus half the button
                    // size, so the button overhangs the pop-up's right edge.
                    lp.rightMargin += marginFromRight - CLOSE_BUTTON_MARGIN * densityScale;
                    lp.addRule(RelativeLayout.ALIGN_TOP, popUpView.getId());
                    lp.addRule(RelativeLayout.ALIGN_RIGHT, popUpView.getId());
                } else if ("EMBEDDED".equals(campaignPayload.templateType)) {
                    lp.addRule(RelativeLayout.ALIGN_TOP, popUpView.getId());
                    lp.addRule(RelativeLayout.ALIGN_RIGHT, popUpView.getId());
                } else {
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    if (SdkConfig.getConfig().isNavBarOptedOut) {
                        lp.topMargin = statusBarHeight;
                    }
                }
                break;
        }

        // default values.
        if (campaignPayload.templateType.equals("POP_UP")) {
            // This runs for both LEFT and RIGHT POP_UP buttons. It lifts the button by half its
            // size so its centre sits on the pop-up's top edge, matching the horizontal shift
            // above.
            lp.topMargin -= (int) (CLOSE_BUTTON_MARGIN * densityScale); // default close button margin.
        }

        closeButton.setLayoutParams(lp);
    }

    /**
     * Creates a close button with the size set to {@link #CLOSE_BUTTON_SIZE}.
     *
     * @param inAppWidget            The Widget model of close-button
     * @param primaryContainerDimension Actual dimensions for the primary container.
     * @return A ImageView that has a default image if the image download fails.
     */
    private View createCloseButton(InAppWidget inAppWidget, ViewDimension primaryContainerDimension) {
        Logger.v(TAG + " createCloseButton() : Will create close button. " + inAppWidget);
        Bitmap closeImgBitmap = imageManager.getImageFromUrl(context, inAppWidget
                .component
                .content, campaignPayload.campaignId);

        if (closeImgBitmap == null) {
            // When the close image cannot be fetched, the app's bundled "moe_close" drawable is
            // used instead.
            int id = context.getResources().getIdentifier("moe_close", "drawable", context
                    .getPackageName());
            closeImgBitmap = BitmapFactory.decodeResource(context.getResources(), id);
        }

        ImageView imageView = new ImageView(context);

        int actualSize = (int) (CLOSE_BUTTON_SIZE * densityScale);
        // The button is a 42dp square, but its height is capped at the primary container height.
        // At density 3 with a 100 px container, the button is 126 by 100 px.
        ViewDimension closeActualDimension = new ViewDimension(actualSize, Math.min(actualSize,
                primaryContainerDimension.height));

        int buttonImageSize;
        if (campaignPayload.templateType.equals("EMBEDDED")) {
            // EMBEDDED templates draw a 16dp icon; all others draw 24dp. The bitmap is always
            // scaled to a square, whatever its own aspect ratio.
            buttonImageSize = (int) (CLOSE_BUTTON_IMAGE_SIZE_NUDGE * densityScale);
        } else {
            buttonImageSize = (int) (CLOSE_BUTTON_IMAGE_SIZE * densityScale);
        }

        imageView.setImageBitmap(getScaledBitmap(closeImgBitmap, new ViewDimension(buttonImageSize,
                buttonImageSize)));

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                closeActualDimension.width, closeActualDimension.height);

        Spacing spacing = null;
        if (campaignPayload.templateType.equals("EMBEDDED")) {
            // EMBEDDED pads only left and bottom by 14dp, so the icon sits toward the top-right of
            // the 42dp box. Other templates pad all four sides by 6dp. Spacing takes left, right,
            // top, bottom in that order.
            int closeButtonPadding = (int) (14 * densityScale);
            spacing = new Spacing(closeButtonPadding, 0, 0, closeButtonPadding);
        } else {
            int closeButtonPadding = (int) (CLOSE_BUTTON_PADDING * densityScale);
            spacing = new Spacing(closeButtonPadding, closeButtonPadding, closeButtonPadding, closeButtonPadding);
        }
        imageView.setPadding(spacing.left, spacing.top, spacing.right, spacing.bottom);

        imageView.setLayoutParams(layoutParams);
        imageView.setClickable(true);

        addAction(imageView, inAppWidget.actions);

        return imageView;
    }

    /**
     * Creates a Pop-Up style view as per the design and layout specification.
     *
     * @param container model of the container.
     * @return A relative layout holding the PopUp container.
     */
    @SuppressLint("ResourceType")
    private View createPopUp(InAppContainer container) throws CouldNotCreateViewException, ImageNotFoundException {

        // a relative layout is only needed for popup to align the pop up.
        RelativeLayout parentLayout = new RelativeLayout(context);

        // This must be set before createContainer, which compares container ids against it to
        // recognise the outermost pop-up container.
        popUpId = container.id;
        View popUpView = createContainer(container);
        if (popUpView == null) {
            throw new CouldNotCreateViewException("One of the container/widget creation wasn't successful " +
                    "cannot create view further");
        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        addMarginToLayout(lp, container.style);
        parentLayout.setLayoutParams(lp);

        ViewDimension campaignDimension = getViewDimensionsFromPercentage(container.style);

        // The width comes from the campaign, but the height is the content's unconstrained
        // measured height. This size is used for the background image.
        ViewDimension actualDimensions = new ViewDimension(campaignDimension.width,
                getUnspecifiedViewDimension
                        (popUpView).height);
        Logger.v(TAG + " createPopUp() : Pop up view Dimensions: " + actualDimensions);

        // Styling happens before the pop-up content is added, so the background image becomes the
        // first child and is drawn beneath the content.
        styleContainer(parentLayout, (ContainerStyle) container.style, actualDimensions);

        parentLayout.addView(popUpView);
        alignContainer(parentLayout, campaignPayload.alignment);
        parentLayout.setId(12345);
        return parentLayout;
    }

    /**
     * Aligns {@link InAppContainer} to the CENTER of the parent.
     */
    private void alignContainer(View componentView, TemplateAlignment location) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) componentView.getLayoutParams();
        // The pop-up wrapper is always centred both ways within the primary layout.
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        componentView.setLayoutParams(layoutParams);
    }

    /**
     * Creates a container based on the style provided by the model.
     *
     * @param container container model.
     * @return layout as per the orientation with all it child components added and the style applied.
     * @throws CouldNotCreateViewException When any on the child widget cannot be converted to view.
     */
    private View createContainer(InAppContainer container) throws CouldNotCreateViewException, ImageNotFoundException {

        LinearLayout containerLayout = new LinearLayout(context);

        switch (container.orientation) {

            case VERTICAL:
                containerLayout.setOrientation(LinearLayout.VERTICAL);
                break;

            case HORIZONTAL:
                containerLayout.setOrientation(LinearLayout.HORIZONTAL);
                containerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                break;
        }

        View childView = null;
        for (Widget widget : container.widgets) {
            switch (widget.type) {

                case WIDGET:
                    InAppWidget inAppWidget = (InAppWidget) widget.inAppWidget;
                    if (!inAppWidget.component.style.display) {
                        Logger.v(TAG + " createContainer() : Display type of widget is false. Will not create " +
                                "widget. " + inAppWidget);
                        // Hidden widgets and containers are skipped entirely and take up no space.
                        continue;
                    }
                    childView = createWidget(inAppWidget, container.orientation);
                    break;

                case CONTAINER:
                    InAppContainer inAppContainer = (InAppContainer) widget.inAppWidget;
                    if (!inAppContainer.style.display) {
                        Logger.v(TAG + " createContainer() : Display type of container is false. Will not create " +
                                "container. " + inAppContainer);
                        continue;
                    }
                    childView = createContainer(inAppContainer);
                    break;
            }

            // A failed child aborts the whole in-app; a partial layout is never shown.
            if (childView == null) {
                throw new CouldNotCreateViewException("One of the container/widget creation wasn't successful " +
                        "cannot create view further");
            }

            containerLayout.addView(childView);
        }

        Logger.v(TAG + " createContainer() : " + container.style);

        setViewDimensionsPopUp(containerLayout, container.style);

        /**
         * PopUpId check is added because View Dimension of pop up need to set to container but in Padding
         * and styling must not be apply for Pop Up.
         */
        if (popUpId != container.id) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) containerLayout.getLayoutParams();
            addMarginToLayout(layoutParams, container.style);
            containerLayout.setLayoutParams(layoutParams);

            Spacing spacing = transformPadding(container.style.padding);
            containerLayout.setPadding(spacing.left, spacing.top, spacing.right, spacing.bottom);
            styleContainer(containerLayout, (ContainerStyle) container.style);
        }

        containerLayout.setId(CONTAINER_BASE_ID + container.id);

        return containerLayout;

    }

    /**
     * Sets the view dimensions for container
     * @param parent view whose layout params are set
     * @param style  style of the container
     */
    private void setViewDimensionsPopUp(View parent, InAppStyle style){
        //Calculating campaign dimension to support the always growing In-Apps
        ViewDimension campaignDimension = getViewDimensionsFromPercentage(style);

        Logger.v(TAG + " setViewDimensionsPopUp() : Campaign Dimension " + campaignDimension);

        ViewDimension computedDimension = getUnspecifiedViewDimension(parent);

        Logger.v(TAG + " setViewDimensionsPopUp() : Computed dimension: " + computedDimension);

        campaignDimension.height = Math.max(campaignDimension.height, computedDimension.height);


        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams
                (campaignDimension.width, campaignDimension.height);
        parent.setLayoutParams(layoutParams);
    }

    /**
     * Converts a {@link Widget} to Android view based on the {@link ViewType}.
     *
     * @param widget model for the required widget.
     * @return a java view that represents the widget.
     * @throws ImageNotFoundException      When expected images cannot be downloaded
     * @throws CouldNotCreateViewException When View type is unsupported.
     */
    private View createWidget(InAppWidget widget, Orientation parentOrientation) throws ImageNotFoundException,
            CouldNotCreateViewException {

        Logger.v(TAG + " createWidget() : Creating widget: " + widget);
        View widgetView = null;

        switch (widget.viewType) {
            case TEXT:
                widgetView = createTextView(widget, parentOrientation);
                break;

            case IMAGE:
                widgetView = createImageView(widget, parentOrientation);
                break;

            case BUTTON:
                widgetView = createButton(widget, parentOrientation);

                break;
            case RATING:
                widgetView = createRatingBar(widget, parentOrientation);
                break;
        }

        if (widgetView == null) {
            throw new CouldNotCreateViewException("View type not recognised. Type " + widget.viewType);
        }

        widgetView.setId(WIDGET_BASE_ID + widget.id);
        widgetView.setClickable(true);
        addAction(widgetView, widget.actions);

        return widgetView;
    }

    /**
     * Creates a text view with style and actionType based on the model.
     *
     * @param widget Model of the widget required to be converted to a text view.
     * @return A TextView with style and actionType applied to it.
     */
    private TextView createTextView(InAppWidget widget, Orientation parentOrientation) {

        Logger.v(TAG + " createTextView() : Will create text widget: " + widget);

        TextView textView = new TextView(context);
        setTextContent(textView, widget.component);

        TextStyle textStyle = (TextStyle) widget.component.style;

        // A plain float size on TextView is taken as sp.
        textView.setTextSize(textStyle.font.size);

        if (textStyle.font.color != null) {
            textView.setTextColor(getColor(textStyle.font.color));
        }

        // The font is looked up by name among the app's font resources. A missing name gives 0,
        // and the default typeface stays.
        int id = context.getResources().getIdentifier(textStyle.font.name, "font",
                context.getPackageName());

        if (id > 0) {
            Typeface typeface = ResourcesCompat.getFont(context, id);
            textView.setTypeface(typeface);
        }
        ViewDimension campaignDimension = getViewDimensionsFromPercentage(widget.component.style);

        Logger.v(TAG + " createTextView() : Campaign Dimension: " + campaignDimension);

        // The payload height is ignored for text; it always wraps its content.
        campaignDimension.height = LinearLayout.LayoutParams.WRAP_CONTENT;


        Spacing paddingRect = transformPadding(textStyle.padding);

        Logger.v(TAG + " createTextView() : Padding: " + paddingRect);

        textView.setPadding(paddingRect.left, paddingRect.top, paddingRect.right, paddingRect.bottom);

        Logger.v(TAG + " createTextView() : Final Dimensions: " + campaignDimension);

        LinearLayout.LayoutParams layoutParams
                = new LinearLayout.LayoutParams(campaignDimension.width, campaignDimension.height);

        setLayoutGravity(layoutParams, parentOrientation);

        Spacing spacing = transformMargin(textStyle.margin);
        layoutParams.setMargins(spacing.left, spacing.top, spacing.right, spacing.bottom);

        textView.setLayoutParams(layoutParams);


        // border drawable
        GradientDrawable backgroundDrawable = new GradientDrawable();
        if (textStyle.background != null && textStyle.background.color != null) {
            backgroundDrawable.setColor(getColor(textStyle.background.color));
        }

        if (textStyle.border != null) {
            getBorder(textStyle.border, backgroundDrawable);
        }

        applyBackgroundToView(textView, backgroundDrawable);
        textView.setGravity(Gravity.CENTER);

        return textView;
    }

    /**
     * Creates a imageView from widget model.
     *
     * @param widget Model of the widget
     * @return view representing the ImageWidget.
     */
    @SuppressLint("CheckResult")
    private LinearLayout createImageView(final InAppWidget widget, Orientation parentOrientation) throws
            ImageNotFoundException {

        Logger.v(TAG + " createImageView() : Will create this widget: " + widget);

        ImageStyle imageStyle = (ImageStyle) widget.component.style;

        // A GIF with no GIF support throws UnsupportedOperationException. createInApp records this
        // as the IMP_GIF_LIB_MIS stat and returns null.
        if (MoEUtils.isGif(widget.component.content) && !InAppUtils.hasGifSupport()) {
            Logger.w(TAG + " createImageView() : Image is of gif type, gif dependency not add");
            throw new UnsupportedOperationException("library not support gif not added.");
        }

        final ImageView imageView = new ImageView(context);

        if (MoEUtils.isGif(widget.component.content)) {
            final File animatedImageFile = imageManager.getGifFromUrl(widget.component.content, campaignPayload
                    .campaignId);

            // A missing or unfetched GIF aborts the whole in-app. createInApp records the
            // IMP_IMG_FTH_FLR stat.
            if (animatedImageFile == null || !animatedImageFile.exists()) {
                throw new ImageNotFoundException("Gif Download failure");
            }

            Logger.v(TAG + " createImageView() : Real dimensions: " + new ViewDimension((int) imageStyle
                    .realWidth, (int) imageStyle.realHeight));

            ViewDimension campaignDimension = getViewDimensionsFromPercentage(imageStyle);
            Logger.v(TAG + " createImageView() : Campaign Dimension: " + campaignDimension);

            // A GIF's height keeps the payload's real aspect ratio at the campaign width. With a
            // real size of 400 by 200 and a width of 864, the height is 432.
            campaignDimension.height = (int) (imageStyle.realHeight * campaignDimension.width / imageStyle
                    .realWidth);
            Logger.v(TAG + " createImageView() : Final Dimensions: " + campaignDimension);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(campaignDimension.width,
                    campaignDimension.height);

            imageView.setLayoutParams(layoutParams);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            // This method runs on a worker thread, so the Glide load is posted to the main looper,
            // where Glide's into() must be called.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Glide.with(context).asGif().load(animatedImageFile).fitCenter().into(imageView);
                }
            });

        } else {
            final Bitmap bitmap = imageManager.getImageFromUrl(context, widget.component.content,
                    campaignPayload.campaignId);

            if (bitmap == null) {
                throw new ImageNotFoundException("Image Download failure");
            }

            ViewDimension campaignDimension = getViewDimensionsFromPercentage(widget.component.style);
            Logger.v(TAG + " createImageView() : Campaign Dimensions: " + campaignDimension);

            ViewDimension imageDimension = new ViewDimension(bitmap.getWidth(), bitmap.getHeight());
            Logger.v(TAG + " createImageView() : Image dimensions: " + imageDimension);

            // The multiplication comes before the integer division to keep precision. A 600 by 300
            // bitmap at width 864 gives a height of 432.
            campaignDimension.height = (imageDimension.height * campaignDimension.width) / imageDimension
                    .width;
            Logger.v(TAG + " createImageView() : Final dimensions: " + campaignDimension);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(campaignDimension.width,
                    campaignDimension.height);

            imageView.setLayoutParams(layoutParams);
            imageView.setImageBitmap(getScaledBitmap(bitmap, campaignDimension));


        }

        Spacing paddingRect = transformPadding(imageStyle.padding);

        imageView.setPadding(paddingRect.left, paddingRect.top, paddingRect.right, paddingRect.bottom);

        // The image is wrapped so the border can be drawn by the wrapper. The wrapper is padded by
        // the border width, so the image sits inside the stroke. The wrapper carries the margins
        // and gravity.
        LinearLayout linearLayout = new LinearLayout(context);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(imageView.getLayoutParams()
                .width, imageView.getLayoutParams().height);

        Spacing spacing = transformMargin(imageStyle.margin);
        linearLayoutParams.setMargins(spacing.left, spacing.top, spacing.right, spacing.bottom);

        linearLayoutParams.leftMargin = spacing.left;
        linearLayoutParams.rightMargin = spacing.right;
        linearLayoutParams.topMargin = spacing.top;
        linearLayoutParams.bottomMargin = spacing.bottom;

        setLayoutGravity(linearLayoutParams, parentOrientation);

        linearLayout.setLayoutParams(linearLayoutParams);
        int borderWidth = 0;

        if (imageStyle.border != null) {

            borderWidth = transformToPx(imageStyle.border.width);
        }
        linearLayout.setPadding(borderWidth, borderWidth, borderWidth, borderWidth);

        if (imageStyle.border != null) {
            applyBackgroundToView(linearLayout, getBorder(imageStyle.border));
        }
        linearLayout.addView(imageView);

        return linearLayout;
    }


    /**
     * Creates a Button view from widget model.
     *
     * @param widget Model of the button.
     * @return Button for the given model
     */
    private Button createButton(InAppWidget widget, Orientation parentOrientation) {

        Logger.v(TAG + " createButton() : Will create button widget " + widget);

        Button button = new Button(context); // button is a child of TextView

        setTextContent(button, widget.component);

        ButtonStyle style = (ButtonStyle) widget.component.style;
        Logger.v(TAG + " createButton() : Style: " + style);

        button.setTextSize(style.font.size);

        if (style.font.color != null) {
            button.setTextColor(getColor(style.font.color));
        }

        int id = context.getResources().getIdentifier(style.font.name, "font",
                context.getPackageName());

        if (id > 0) {
            Typeface typeface = ResourcesCompat.getFont(context, id);
            button.setTypeface(typeface);
        }
        ViewDimension campaignDimension = getViewDimensionsFromPercentage(widget.component.style);
        Logger.v(TAG + " createButton() : Campaign Dimension: " + campaignDimension);

        Spacing paddingRect = transformPadding(style.padding);
        Logger.v(TAG + " createButton() : Padding: " + paddingRect);

        button.setPadding(paddingRect.left, paddingRect.top, paddingRect.right, paddingRect.bottom);

        // ensures the button is at least as tall as the minimum height from the payload.
        ViewDimension unSpecifiedDimension = getUnspecifiedViewDimension(button);
        Logger.v(TAG + " createButton() : Calculated Dimensions: " + unSpecifiedDimension);

        // The payload minimum height is in dp. It replaces the campaign height only when it
        // exceeds the naturally measured height. For example, 48dp at density 2 is 96 px, which
        // beats a measured 80 px. Otherwise the campaign height, possibly wrap-content, is kept.
        int minimumHeight = transformToPx(style.minHeight);
        Logger.v(TAG + " createButton() : Minimum height for widget: " + minimumHeight);

        if (minimumHeight > unSpecifiedDimension.height) {
            campaignDimension.height = minimumHeight;
        }

        Logger.v(TAG + " createButton() : Final Dimensions: " + campaignDimension);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(campaignDimension.width,
                campaignDimension.height);

        setLayoutGravity(layoutParams, parentOrientation);

        //Added margin to the Button
        Spacing spacing = transformMargin(style.margin);
        layoutParams.setMargins(spacing.left, spacing.top, spacing.right, spacing.bottom);

        button.setLayoutParams(layoutParams);

        //Drawable of the Button
        GradientDrawable backgroundDrawable = new GradientDrawable();
        if (style.background != null && style.background.color != null) {
            backgroundDrawable.setColor(getColor(style.background.color));
        }


        if (style.border != null) {
            getBorder(style.border, backgroundDrawable);
        }

        applyBackgroundToView(button, backgroundDrawable);
        button.setGravity(Gravity.CENTER);

        return button;
    }

    /**
     * Creates a RatingBar.
     *
     * @param widget Any Widget model
     * @return Rating Bar.
     */
    private MoERatingBar createRatingBar(final InAppWidget widget, final Orientation parentOrientation) {

        Logger.v(TAG + " createRatingBar() : Will create rating widget: " + widget);

        MoERatingBar moERatingBar = new MoERatingBar(context);

        moERatingBar.setIsIndicator(false);

        RatingStyle style = (RatingStyle) widget.component.style;
        moERatingBar.setNumStars(style.numberOfStars);

        if (style.isHalfStepAllowed) {
            // A half step allows half-star ratings; otherwise only whole stars can be chosen.
            moERatingBar.setStepSize(0.5f);
        } else {
            moERatingBar.setStepSize(1f);
        }

        moERatingBar.setColor(getColor(style.color));

        // The rating bar's width is a percent of device width. Its height is the payload's real
        // height taken as dp.
        ViewDimension dimension = new ViewDimension(getViewDimensionsFromPercentage(style).width, (int)
                (style.realHeight * densityScale));

        Logger.v(TAG + " createRatingBar() : Campaign dimensions: " + dimension);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dimension.width, dimension
                .height);

        setLayoutGravity(layoutParams, parentOrientation);

        //added Margin to the rating Bar
        Spacing spacing = transformMargin(style.margin);
        layoutParams.setMargins(spacing.left, spacing.top, spacing.right, spacing.bottom);

        moERatingBar.setLayoutParams(layoutParams);

        GradientDrawable backgroundDrawable = new GradientDrawable();

        // border style
        if (style.border != null) {
            getBorder(style.border, backgroundDrawable);
        }

        applyBackgroundToView(moERatingBar, backgroundDrawable);
        return moERatingBar;
    }

    /**
     * Sets the given drawable as the background of the view.
     */
    private void applyBackgroundToView(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    private GradientDrawable getBorder(Border border) {
        GradientDrawable drawable = new GradientDrawable();
        return getBorder(border, drawable);
    }

    private GradientDrawable getBorder(Border border, GradientDrawable backgroundDrawable) {
        // Radius and stroke width are in dp and scaled by density. A zero radius is skipped. A
        // stroke is drawn only when both a colour and a non-zero width are present.
        if (border.radius != 0) {
            backgroundDrawable.setCornerRadius((float) border.radius * densityScale);
        }

        if (border.color != null && border.width != 0) {
            backgroundDrawable.setStroke((int) (border.width * densityScale), getColor(border.color));
        }

        return backgroundDrawable;
    }

    /**
     * Assigns a click listener to the View which executes the given actions.
     *
     * @param targetView In-App view
     * @param actions    Actions to be executed on click
     */
    private void addAction(View targetView, final List<Action> actions) {
        // A null list attaches no listener. Widgets are still made clickable in createWidget, so
        // taps are absorbed. An empty list attaches a listener that only logs the click.
        if (actions == null) {
            Logger.v(TAG + " addAction() : View does not have any actionType.");
            return;
        }

        Logger.v(TAG + " addAction() : Will try to execute actionType: " + actions);

        targetView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The click is logged before any action runs, so it is recorded even if an action
                // dismisses the in-app.
                markClickedIfRequired(view.getId());

                ActionManager manager = new ActionManager();
                for (Action action : actions) {
                    Logger.v(TAG + " onClick() : Will execute actionType: " + action);
                    // Actions run in list order, and each receives the whole in-app root view.
                    manager.onActionPerformed(activity, inAppView, action, campaignPayload);
                }
            }
        });
    }

    /**
     * Send primary widget clicked when user click on specific component.
     *
     * @param viewId view id of the clicked component
     */
    private void markClickedIfRequired(int viewId) {
        // The primary widget's view id is its payload id plus WIDGET_BASE_ID, as assigned in
        // createWidget. A click counts as a primary-widget click only on an exact id match.
        if (campaignPayload.primaryWidget + WIDGET_BASE_ID == viewId) {
            InAppController.getInstance().logPrimaryWidgetClicked(this.context, campaignPayload.campaignId);
        }
    }

    /**
     * Scales bitmap as per the given dimensions.
     */
    private Bitmap getScaledBitmap(Bitmap bitmap, ViewDimension dimension) {
        // The bitmap is stretched to exactly the given size, with filtering.
        return Bitmap.createScaledBitmap(bitmap, dimension.width, dimension.height, true);
    }

    /**
     * Sets the text content of a TextView from the component.
     */
    private void setTextContent(TextView textView, InAppComponent component) {
        textView.setText(component.content);
        textView.setAllCaps(false); // default behavior cannot be set through styling.
    }

    /**
     * Adds margins to a {@link RelativeLayout.LayoutParams}.
     *
     * @param lp        LayoutParams which needs margin set. These margin set will be used by the parent view.
     * @param viewStyle the style specified from the Campaign payload.
     */
    private void addMarginToLayout(RelativeLayout.LayoutParams lp, InAppStyle viewStyle) {
        Margin margin = viewStyle.margin;
        // A zero margin stays 0. Horizontal margins are percentages of device width and vertical
        // ones of device height: top 5 on a 1920 px tall device gives 96 px.
        lp.leftMargin = margin.left == 0 ? 0 : transformViewDimension(margin.left, parentViewDimensions.width);
        lp.rightMargin = margin.right == 0 ? 0 : transformViewDimension(margin.right, parentViewDimensions
                .width);
        lp.topMargin = margin.top == 0 ? 0 : transformViewDimension(margin.top, parentViewDimensions.height);
        lp.bottomMargin = margin.bottom == 0 ? 0 : transformViewDimension(margin.bottom, parentViewDimensions
                .height);
    }


    /**
     * Returns the dimension of a view measured without any constraints, as given by
     * {@link android.view.View#getMeasuredWidth} and {@link android.view.View#getMeasuredHeight}
     *
     * @param view view to be measured
     * @return measured width and height of the view.
     */
    private ViewDimension getUnspecifiedViewDimension(View view) {
        // This measures with no size limit, so the result is the natural size and may exceed the
        // screen.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return new ViewDimension(view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    /**
     * Returns the pixel dimensions for the percentage dimensions in the style.
     *
     * @param style style holding the width and height in percent
     * @return mapped actual pixel dimension of the required dimensions.
     */
    private ViewDimension getViewDimensionsFromPercentage(InAppStyle style) {
        // A height of exactly -2.0 is taken as wrap-content rather than a percentage. Every other
        // value is a percent of the device size: width 80 on a 1080 px wide device gives 864 px.
        return new ViewDimension(
                transformViewDimension(style.width, parentViewDimensions.width),
                (style.height == -2.0) ? RelativeLayout.LayoutParams.WRAP_CONTENT : transformViewDimension
                        (style.height, parentViewDimensions.height));
    }

    /**
     * Returns the actual dimension in pixels given the percent vale and size reference.
     *
     * @param percent      value in percentage.
     * @param maxReference maximum expected size for the view reference.
     */
    private int transformViewDimension(double percent, int maxReference) {
        // The percent of the reference is truncated toward zero, so 33.3 percent of 1080 gives 359
        // px. A negative percent yields negative pixels.
        return (int) ((percent * maxReference) / 100);
    }

    /**
     * Styles a LinearLayout based on the InAppContainer .
     *
     * @param containerLayout LinearLayout which needs to be styled
     * @param containerStyle  the container style provided by campaign payload.
     */
    private void styleContainer(LinearLayout containerLayout, ContainerStyle containerStyle) {
        if (containerStyle.background != null && containerStyle.background.color != null) {
            containerLayout.setBackgroundColor(getColor(containerStyle.background.color));
        }

        if (containerStyle.border != null) {
            GradientDrawable borderDrawable = getBorder(containerStyle.border);

            // The border drawable replaces the plain background colour set above, so the colour is
            // reapplied on the drawable to keep both.
            if (containerStyle.background != null && containerStyle.background.color != null) {
                borderDrawable.setColor(getColor(containerStyle.background.color));
            }
            applyBackgroundToView(containerLayout, borderDrawable);
        }
    }

    /**
     * Styles a RelativeLayout based on the InAppContainer .
     *
     * @param parent            parent which needs to be styled
     * @param containerStyle    the container style provided by campaign payload.
     * @param containerDimension dimension required to resize the added views.
     */
    private void styleContainer(RelativeLayout parent, ContainerStyle containerStyle, ViewDimension
            containerDimension) throws
            ImageNotFoundException {
        // Without a background, nothing here applies: no border padding, no image and no drawable.
        if (containerStyle.background == null) {
            return;
        }

        int borderSize = 0; // border will be fixed in size.
        if (containerStyle.border != null) {
            // The width is cast to int before scaling, so fractional dp are dropped. A 1.5dp
            // border at density 2 becomes 2 px, not 3.
            borderSize = (int) ((int) containerStyle.border.width * densityScale);
        }

        // if the border is there add the padding and add this border size.
        if (borderSize != 0) {
            // The border size is added to the existing padding so children do not draw over the
            // stroke.
            Spacing paddingRect = new Spacing(parent.getPaddingLeft(), parent.getPaddingRight(),
                    parent.getPaddingTop(), parent.getPaddingBottom());
            parent.setPadding(paddingRect.left + borderSize, paddingRect.top + borderSize, paddingRect
                    .right + borderSize, paddingRect.bottom + borderSize);
        }

        // add background content.
        if (containerStyle.background.content != null) {
            final ImageView imageView = new ImageView(context);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(containerDimension.width,
                    containerDimension.height);
            imageView.setLayoutParams(lp);
            //gif background support for pop-up container
            if (MoEUtils.isGif(containerStyle.background.content)) {
                final File gifFile = this.imageManager.getGifFromUrl(containerStyle.background.content,
                        campaignPayload.campaignId);
                if (gifFile == null || !gifFile.exists()) {
                    throw new ImageNotFoundException("Gif Download failure");
                }
                // The same main-thread rule applies to Glide here. The image view is added right
                // away, and the GIF fills it later.
                InAppController.getInstance().mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Glide.with(context).asGif().load(gifFile).centerCrop().into(imageView);
                    }
                });
            } else {
                Bitmap containerBackgroundBitmap = this.imageManager.getImageFromUrl(context,
                        containerStyle.background.content, campaignPayload.campaignId);
                if (containerBackgroundBitmap == null) {
                    throw new ImageNotFoundException("Image Download failure");
                }
                imageView.setImageBitmap(containerBackgroundBitmap);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            }
            parent.addView(imageView);
        }


        // add the border and background color.
        GradientDrawable backgroundDrawable = new GradientDrawable();
        if (containerStyle.background.color != null) {
            backgroundDrawable.setColor(getColor(containerStyle.background.color));
        }

        // border style
        if (containerStyle.border != null) {
            getBorder(containerStyle.border, backgroundDrawable);
        }

        applyBackgroundToView(parent, backgroundDrawable);
    }

    /**
     * To add support for back button as a action event of cancellation the view needs to be focusable.
     *
     * @param inAppView undismessedView as created the view engine.
     */
    private void handleBackPress(View inAppView) {

        inAppView.setFocusableInTouchMode(true);
        inAppView.requestFocus();
        inAppView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                try {
                    // Only the back key's ACTION_DOWN is handled. Every other key event returns
                    // false and passes on.
                    if (!(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)) {
                        return false;
                    }

                    Logger.v(TAG + " handleBackPress() : on back button pressed");

                    // When the campaign is cancellable, the view plays its exit animation, is
                    // removed, reports dismissal and consumes the event. Otherwise the view is
                    // still removed and its dismissal reported, but the event falls through as
                    // unhandled.
                    if (campaignPayload.isCancellable) {

                        ContainerStyle style = (ContainerStyle) campaignPayload.primaryContainer.style;
                        com.moengage.inapp.model.Animation animation = style.animation;
                        // An exit value of -1 means no exit animation. fillAfter keeps the final
                        // animated state.
                        if (animation != null && animation.exit != -1) {
                            Animation outAnimation = AnimationUtils.loadAnimation(context, animation.exit);
                            outAnimation.setFillAfter(true);
                            v.setAnimation(outAnimation);
                        }

                        ((ViewGroup) v.getParent()).removeView(v);
                        InAppController.getInstance().handleDismiss(campaignPayload);

                        return true;
                    } else {
                        ((ViewGroup) v.getParent()).removeView(v);
                        InAppController.getInstance().handleDismiss(campaignPayload);
                    }
                } catch (Exception e) {
                    Logger.e(TAG + " onKey() : ", e);
                }
                return false;
            }
        });
    }

    /**
     * Returns color code from {@link Color} model.
     */
    @ColorInt
    private int getColor(Color color) {
        // Alpha arrives as a 0 to 1 fraction and is rounded to 0 to 255; 0.5 becomes 128. Red,
        // green and blue are passed through unchanged.
        return android.graphics.Color.argb((int) (color.alpha * 255 + 0.5f), color.red, color
                .green, color.blue);
    }

    /**
     * @return transformed Padding in pixels with all padding fit for margin insertion.
     */
    private Spacing transformPadding(Padding padding) {
        Spacing rect;
        // Zero sides stay 0. Left and right scale with device width, top and bottom with device
        // height. Arguments are in left, right, top, bottom order.
        rect = new Spacing(padding.left == 0 ? 0 : transformViewDimension(padding.left,
                parentViewDimensions.width),
                padding.right == 0 ? 0 : transformViewDimension(padding.right, parentViewDimensions
                        .width),
                padding.top == 0 ? 0 : transformViewDimension(padding.top, parentViewDimensions.height),
                padding.bottom == 0 ? 0 : transformViewDimension(padding.bottom, parentViewDimensions
                        .height));

        Logger.v(TAG + " transformPadding() : Padding: " + rect);
        return rect;
    }

    /**
     * @return transformed margin in pixels fit for direct setting of margin.
     */
    private Spacing transformMargin(Margin margin) {
        Spacing rect;
        rect = new Spacing
                (margin.left == 0 ? 0 : transformViewDimension(margin.left, parentViewDimensions.width),
                        margin.right == 0 ? 0 : transformViewDimension(margin.right, parentViewDimensions.width),
                        margin.top == 0 ? 0 : transformViewDimension(margin.top, parentViewDimensions.height),
                        margin.bottom == 0 ? 0 : transformViewDimension(margin.bottom, parentViewDimensions.height));

        Logger.v(TAG + " transformMargin() : Margin: " + rect);
        return rect;
    }

    /**
     * Converts the dp values to px values.
     *
     * @param value the value to be converted
     * @return converted value based on the system configuration.
     */
    private int transformToPx(double value) {
        // This converts dp to pixels and truncates: 10dp at density 2.75 gives 27 px.
        return (int) TypedValue.
                applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) value, activity.getResources()
                        .getDisplayMetrics());
    }


    /**
     * Set Gravity of the Pop Up View of linear Layout
     *
     * @param layoutParams    Layout to set  gravity
     * @param parentOrientation Parent view orientation
     */
    private void setLayoutGravity(LinearLayout.LayoutParams layoutParams, Orientation parentOrientation) {
        // Only vertical parents centre children horizontally. Horizontal containers centre through
        // their own gravity in createContainer.
        if (Orientation.VERTICAL == parentOrientation) {
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        }
    }
}
