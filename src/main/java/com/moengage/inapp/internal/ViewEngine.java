/*
 * Builds an in-app message view tree from a campaign payload, off the main thread. createInApp
 * asks createPrimaryContainer for a RelativeLayout root that holds one pop-up wrapper and, when it
 * is displayed, a close button. createPopUp fills that wrapper through createContainer, which
 * recurses into nested containers and hands each leaf to createWidget for text, image, button or
 * rating views. Sizes, margins and padding arrive as percentages of the device dimensions and
 * become pixels through transformViewDimension, while borders, radii and close-button sizes are dp
 * multiplied by densityScale. Fields written during the build (popUpId, popUpView, inAppView) are
 * read by later steps and by click handlers. A failed widget or background image, or a GIF without
 * GIF support, makes createInApp return null.
 */
package com.moengage.inapp.internal;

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
import com.moengage.core.SdkConfig;
import com.moengage.core.internal.logger.Logger;
import com.moengage.core.internal.utils.MoEUtils;
import com.moengage.inapp.internal.exceptions.CouldNotCreateViewException;
import com.moengage.inapp.internal.exceptions.ImageNotFoundException;
import com.moengage.inapp.internal.model.Border;
import com.moengage.inapp.internal.model.Color;
import com.moengage.inapp.internal.model.InAppComponent;
import com.moengage.inapp.internal.model.InAppContainer;
import com.moengage.inapp.internal.model.InAppWidget;
import com.moengage.inapp.internal.model.Margin;
import com.moengage.inapp.internal.model.NativeCampaignPayload;
import com.moengage.inapp.internal.model.Padding;
import com.moengage.inapp.internal.model.Spacing;
import com.moengage.inapp.internal.model.ViewDimension;
import com.moengage.inapp.internal.model.Widget;
import com.moengage.inapp.internal.model.enums.Orientation;
import com.moengage.inapp.internal.model.enums.TemplateAlignment;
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
import com.moengage.inapp.model.actions.Action;
import com.moengage.widgets.MoERatingBar;

import java.io.File;
import java.util.List;

/**
 * InApp View engine is responsible for the creating a view on the basis of the
 * payload received.
 *
 */

public class ViewEngine extends BaseViewEngine {

    /**
     * Prefixed to every log line written by this class.
     */
    private static final String TAG = "InApp_5.2.1_ViewEngine";

    /**
     * Added to a widget's payload id to form its view id in createWidget. markClickedIfRequired
     * adds it to the primary widget id to recognise that widget's clicks, so payload widget 3
     * becomes view id 30003 in both places.
     */
    static final int WIDGET_BASE_ID = 30000;
    /**
     * The close-button constants are dp values multiplied by densityScale before use; for example,
     * 42 at density 2.75 gives (int) 115.5 = 115 px.
     */
    private static final int CLOSE_BUTTON_SIZE = 42;
    private static final int CLOSE_BUTTON_PADDING = 6;
    /**
     * Used only for the POP_UP template, where alignCloseButton subtracts it from the button's top
     * margin and its side margin, moving the button up and outward across the pop-up's corner.
     */
    private static final int CLOSE_BUTTON_MARGIN = 21;
    private static final int CLOSE_BUTTON_IMAGE_SIZE = 24;
    /**
     * Replaces CLOSE_BUTTON_IMAGE_SIZE as the icon size when the template type is EMBEDDED.
     */
    private static final int CLOSE_BUTTON_IMAGE_SIZE_NUDGE = 16;

    private Activity activity;
    private Context context; // application context
    private NativeCampaignPayload nativeCampaignPayload;
    /**
     * Every image and GIF in the view is fetched through this, keyed by URL and campaign id.
     */
    private InAppFileManager imageManager;
    /**
     * Device size in px. Percentage widths and left/right margins and padding are taken against
     * its width; percentage heights and top/bottom margins and padding are taken against its
     * height.
     */
    private ViewDimension parentViewDimensions;
    /**
     * Becomes the close button's top margin for templates other than POP_UP and EMBEDDED, unless
     * the SDK configuration hides the status bar.
     */
    private int statusBarHeight;
    /**
     * Set in createPrimaryContainer to the pop-up wrapper. alignCloseButton anchors the close
     * button to its id, so this must be set before the close button is aligned.
     */
    private View popUpView;
    /**
     * Display density, the multiplier from dp to px used for borders, radii, rating height and
     * close-button sizes.
     */
    private float densityScale;
    /**
     * Payload id of the container placed directly in the pop-up wrapper. createContainer compares
     * against it to skip margins, padding and styling for that one container, because createPopUp
     * applies its margins and styling to the wrapper instead.
     */
    private int popUpId;
    /**
     * Root view from the last successful createInApp. Click handlers pass it to ActionManager, so
     * it must be set before any action runs.
     */
    private View inAppView;

    public ViewEngine(Activity activity, NativeCampaignPayload nativeCampaignPayload,
            ViewCreationMeta viewCreationMeta) {
        // The device dimensions and status bar height from viewCreationMeta are already in px.
        // Density is read once here and reused for every dp conversion in the build.
        super(activity, nativeCampaignPayload, viewCreationMeta);
        this.activity = activity;
        this.context = this.activity.getApplicationContext();
        this.nativeCampaignPayload = nativeCampaignPayload;
        this.imageManager = new InAppFileManager(activity.getApplicationContext());
        this.parentViewDimensions = viewCreationMeta.deviceDimensions; // px
        this.statusBarHeight = viewCreationMeta.statusBarHeight; // px
        this.densityScale = this.activity.getResources().getDisplayMetrics().density;
    }

    /**
     * Creates the in-app view on the basis of the payload send.
     *
     * @return The view created, null if could not create.
     */
    @Override
    @SuppressLint("WrongThread")
    @WorkerThread
    @Nullable
    public View createInApp() {
        View inAppView = null;
        try {
            Logger.v(TAG + " createInApp() : Will try to create in-app view for campaign-id: " +
                    nativeCampaignPayload.getCampaignId());
            Logger.v(TAG + " createInApp() : Device Dimensions: " + parentViewDimensions
                    + "Status Bar height: " + statusBarHeight);
            // We will use relative layout to show in-app.
            inAppView = createPrimaryContainer(nativeCampaignPayload.getPrimaryContainer());
            // A null root ends creation before any back-press, animation or click setup is
            // attached.
            if (inAppView == null) {
                return null;
            }
            // Runs before the field below is written. For EMBEDDED templates it returns without
            // adding a key listener.
            handleBackPress(inAppView);
            // Published only after the root exists, because click actions hand this field to
            // ActionManager.
            this.inAppView = inAppView;
            Logger.v(TAG + " createInApp() : InApp creation complete, returning created view.");
            // The entry animation comes from the primary container's style, and an entry of -1
            // means no animation. setFillAfter keeps the view at the animation's final frame
            // instead of snapping back.
            ContainerStyle inAppContainerStyle =
                    (ContainerStyle) nativeCampaignPayload.getPrimaryContainer().style;
            if (inAppContainerStyle.animation != null && inAppContainerStyle.animation.entry != -1) {
                Animation animation =
                        AnimationUtils.loadAnimation(context, inAppContainerStyle.animation.entry);
                animation.setFillAfter(true);
                inAppView.setAnimation(animation);
            }
            // A clickable root consumes touches on its empty areas, so they do not reach views
            // underneath it.
            inAppView.setClickable(true);
        } catch (Exception e) {
            Logger.e(TAG + " createInApp() : ", e);
            // Two failure kinds record a campaign stat, stamped with the current ISO time, before
            // returning null. UnsupportedOperationException is thrown for a GIF when GIF support
            // is missing, and ImageNotFoundException for a failed image or GIF fetch. Any other
            // exception, such as CouldNotCreateViewException, IllegalStateException or a failed
            // cast, is only logged.
            if (e instanceof UnsupportedOperationException) {
                InAppDelegator.INSTANCE
                        .getStatsLoggerForInstance()
                        .updateStatForCampaign(nativeCampaignPayload,
                                MoEUtils.currentISOTime(), "IMP_GIF_LIB_MIS");
            } else if (e instanceof ImageNotFoundException) {
                InAppDelegator.INSTANCE
                        .getStatsLoggerForInstance()
                        .updateStatForCampaign(nativeCampaignPayload,
                                MoEUtils.currentISOTime(), "IMP_IMG_FTH_FLR");
            }
            return null;
        }
        return inAppView;
    }

    /**
     * Builds the root in a fixed order. It takes the first CONTAINER entry as the pop-up, then the
     * first WIDGET entry, which must be a close button. A missing entry of either kind, or a
     * widget of another view type, throws IllegalStateException. The root is then sized, given
     * margins and padding, and styled.
     */
    private View createPrimaryContainer(InAppContainer inAppContainer)
            throws CouldNotCreateViewException, ImageNotFoundException, IllegalStateException {
        Logger.v(TAG + " createPrimaryContainer() : ");
        RelativeLayout inAppPrimaryContainer = new RelativeLayout(context);
        // Uses the same +20000 offset that createContainer gives every container, so the root and
        // containers get ids derived from their payload ids.
        inAppPrimaryContainer.setId(inAppContainer.id + 20000);
        View view = null;
        //Initially we need only one widget i.e. a container
        Widget widget = getWidgetFromList(inAppContainer.widgets, WidgetType.CONTAINER);
        // Only the first CONTAINER entry is built; any later ones are ignored.
        if (widget != null) {
            view = createPopUp((InAppContainer) widget.inAppWidget);
        } else {
            throw new IllegalStateException("Unexpected Widget type");
        }
        if (view == null) {
            throw new CouldNotCreateViewException(
                    "One of the container/widget creation wasn't successful " +
                            "cannot create view further");
        }
        // Recorded before the close button is made, because alignCloseButton reads this view's id.
        popUpView = view;
        inAppPrimaryContainer.addView(view);

        // The first WIDGET entry is required even when its display flag is false. In that case the
        // button is simply not added, but the root is still sized and styled.
        widget = getWidgetFromList(inAppContainer.widgets, WidgetType.WIDGET);
        if (widget != null) {
            InAppWidget inAppWidget = (InAppWidget) widget.inAppWidget;
            if (inAppWidget.viewType != ViewType.CLOSE_BUTTON) {
                throw new IllegalStateException("Unexpected Widget type. Expected widget type is close button.");
            }

            // Root height is the larger of the payload height and the measured content height. For
            // example, 30% of 2000 px is 600, and a measured height of 720 wins. When the style
            // height is -2, WRAP_CONTENT (-2) always loses to the measured height. Width stays the
            // percentage value.
            ViewDimension inAppPrimaryContainerDimensions =
                    getViewDimensionsFromPercentage(inAppContainer.style);
            Logger.v(TAG + " createPrimaryContainer() : Campaign Dimension: " +
                    inAppPrimaryContainerDimensions);
            // Measured before the close button is added, so only the pop-up wrapper contributes to
            // the computed height.
            ViewDimension computedDimension = getUnspecifiedViewDimension(inAppPrimaryContainer);
            Logger.v(TAG + " createPrimaryContainer() : Computed Dimension: " + computedDimension);
            inAppPrimaryContainerDimensions.height = Math.max(
                    inAppPrimaryContainerDimensions.height, computedDimension.height);
            if (inAppWidget.component.style.display) {
                // Receives the final root dimensions so createCloseButton can cap the button's
                // height at the root's height.
                view = createCloseButton(inAppWidget, inAppPrimaryContainerDimensions);
                alignCloseButton(view, (CloseStyle) inAppWidget.component.style);
                inAppPrimaryContainer.addView(view);
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(inAppPrimaryContainerDimensions.width,
                    inAppPrimaryContainerDimensions.height);
            // margin
            Spacing margin = transformMargin(inAppContainer.style.margin);
            // Margins are percentages of the device size, turned into px by transformMargin.
            params.setMargins(margin.left, margin.top, margin.right, margin.bottom);
            inAppPrimaryContainer.setLayoutParams(params);
            // padding is stored in styles
            Spacing padding = transformPadding(inAppContainer.style.padding);
            inAppPrimaryContainer.setPadding(padding.left, padding.top, padding.right, padding.bottom);
            // styling container.
            styleContainer(inAppPrimaryContainer, (ContainerStyle) inAppContainer.style, inAppPrimaryContainerDimensions);
        } else {
            // Reached when the payload has no WIDGET entry; the close-button entry is mandatory.
            throw new IllegalStateException("Unexpected Widget type");
        }
        return inAppPrimaryContainer;
    }


    /**
     * Linear scan that returns the first widget of the given type, or null for an empty list or no
     * match.
     */
    private Widget getWidgetFromList(List<Widget> widgets, WidgetType widgetType) {
        for (Widget widget : widgets) {
            if (widget.type == widgetType) {
                return widget;
            }
        }
        return null;
    }

    /**
     * Positions the close button by template. POP_UP aligns it to the top and the chosen side of
     * popUpView, offset by the payload side margin minus 21 dp. EMBEDDED aligns it to the same
     * corner with no offset. Other templates pin it to the parent's side edge, below the status
     * bar unless that is hidden. For example, POP_UP LEFT with a 5% margin, width 1080 and density
     * 3 gives 54 − 63 = −9 added to leftMargin.
     */
    private void alignCloseButton(View view, CloseStyle closeStyle) throws CouldNotCreateViewException {
        // A missing position fails the whole campaign instead of leaving the button unplaced.
        if (closeStyle.position == null) {
            throw new CouldNotCreateViewException(
                    "Cannot create in-app position of close button is missing Campaign-id:" +
                            nativeCampaignPayload.getCampaignId());
        }
        // The cast holds because createCloseButton always installs RelativeLayout.LayoutParams.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        switch (closeStyle.position) {
            case LEFT:
                if (nativeCampaignPayload.getTemplateType().equals("POP_UP")) {
                    params.addRule(RelativeLayout.ALIGN_TOP, popUpView.getId());
                    params.addRule(RelativeLayout.ALIGN_LEFT, popUpView.getId());
                    params.leftMargin += transformViewDimension(closeStyle.margin.left, parentViewDimensions.width) -
                            CLOSE_BUTTON_MARGIN * densityScale;
                } else if ("EMBEDDED".equals(nativeCampaignPayload.getTemplateType())) {
                    params.addRule(RelativeLayout.ALIGN_TOP, popUpView.getId());
                    params.addRule(RelativeLayout.ALIGN_LEFT, popUpView.getId());
                } else {
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    if (!SdkConfig.getConfig().inApp.getShouldHideStatusBar()) {
                        params.topMargin = statusBarHeight;
                    }
                }
                break;
            case RIGHT:
                if (nativeCampaignPayload.getTemplateType().equals("POP_UP")) {
                    params.rightMargin += transformViewDimension(closeStyle.margin.right, parentViewDimensions.width) -
                            CLOSE_BUTTON_MARGIN * densityScale;
                    params.addRule(RelativeLayout.ALIGN_TOP, popUpView.getId());
                    params.addRule(RelativeLayout.ALIGN_RIGHT, popUpView.getId());
                } else if ("EMBEDDED".equals(nativeCampaignPayload.getTemplateType())) {
                    params.addRule(RelativeLayout.ALIGN_TOP, popUpView.getId());
                    params.addRule(RelativeLayout.ALIGN_RIGHT, popUpView.getId());
                } else {
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    if (!SdkConfig.getConfig().inApp.getShouldHideStatusBar()) {
                        params.topMargin = statusBarHeight;
                    }
                }
                break;
            // Positions other than LEFT and RIGHT add no alignment rules, so RelativeLayout places
            // the button at its top-left default.
            default:
                //do nothing.
        }
        // Runs after the switch for every position, so any POP_UP close button is raised by 21 dp
        // (63 px at density 3).
        if (nativeCampaignPayload.getTemplateType().equals("POP_UP")) {
            params.topMargin -= (int) (CLOSE_BUTTON_MARGIN * densityScale);
        }
        view.setLayoutParams(params);
    }

    /**
     * Transforms the margin with respect to its percentage values.
     *
     * @return The margin transformed into px as {@link Spacing}
     */
    private Spacing transformMargin(Margin margin) {
        // Left and right are percentages of the device width; top and bottom are percentages of
        // the device height. For example, top 2.5 with a height of 2000 gives 50 px. Zero
        // short-circuits to 0 without computing.
        Spacing transformedMargin = new Spacing(margin.left == 0
                ? 0
                : transformViewDimension(margin.left, parentViewDimensions.width),
                margin.right == 0
                        ? 0
                        : transformViewDimension(margin.right, parentViewDimensions.width),
                margin.top == 0 ? 0 : transformViewDimension(margin.top,
                        parentViewDimensions.height),
                margin.bottom == 0 ? 0 : transformViewDimension(margin.bottom,
                        parentViewDimensions.height));
        Logger.v(TAG + " transformMargin() : Margin: " + transformedMargin);
        return transformedMargin;
    }


    /**
     * Builds a 42 dp clickable ImageView whose icon is scaled to 16 dp (EMBEDDED) or 24 dp (other
     * templates). Padding centres the icon inside the larger box, and the widget's actions are
     * attached as its click handler.
     */
    private View createCloseButton(InAppWidget inAppWidget, ViewDimension primaryContainerDimension) {
        Logger.v(TAG + " createCloseButton() : Will create close button. " + inAppWidget);
        Bitmap image = imageManager.getImageFromUrl(context, inAppWidget.component.content,
                nativeCampaignPayload.getCampaignId());
        // A failed fetch of the payload icon does not fail the campaign. It falls back to a
        // drawable bundled with the app, looked up by name.
        if (image == null) {
            int image_source = context.getResources().getIdentifier("moe_close",
                    "drawable", context.getPackageName());
            image = BitmapFactory.decodeResource(context.getResources(), image_source);
        }
        ImageView closeButton = new ImageView(context);
        // The box is square except that its height is capped by the root's height. For example,
        // 115 px against a 90 px root gives a 115×90 box.
        int size_close_button = (int) (CLOSE_BUTTON_SIZE * densityScale);
        ViewDimension closeButtonDimensions = new ViewDimension(size_close_button,
                Math.min(size_close_button, primaryContainerDimension.height));
        int size_close_button_image;
        if (nativeCampaignPayload.getTemplateType().equals("EMBEDDED")) {
            size_close_button_image = (int) (CLOSE_BUTTON_IMAGE_SIZE_NUDGE * densityScale);
        } else {
            size_close_button_image = (int) (CLOSE_BUTTON_IMAGE_SIZE * densityScale);
        }
        ViewDimension closeButtonImageDimensions = new ViewDimension(size_close_button_image,
                size_close_button_image);
        // The icon bitmap is rescaled to exactly the chosen icon size, independent of the box
        // size.
        Bitmap resizeBitmap = getScaledBitmap(image, closeButtonImageDimensions);
        closeButton.setImageBitmap(resizeBitmap);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(closeButtonDimensions.width,
                closeButtonDimensions.height);
        Spacing padding = null;
        // EMBEDDED uses a 14 dp inset on two sides and none on the other two. Every other template
        // uses 6 dp on all four sides.
        if (nativeCampaignPayload.getTemplateType().equals("EMBEDDED")) {
            int margin_close_button = (int) (14 * densityScale);
            padding = new Spacing(margin_close_button, 0, 0, margin_close_button);
        } else {
            int padding_close_button = (int) (CLOSE_BUTTON_PADDING * densityScale);
            padding = new Spacing(padding_close_button, padding_close_button, padding_close_button,
                    padding_close_button);
        }
        closeButton.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        closeButton.setLayoutParams(params);
        closeButton.setClickable(true);
        // The close button gets no widget-based id, so it never matches the primary-widget check
        // in markClickedIfRequired.
        addAction(closeButton, inAppWidget.actions);
        return closeButton;
    }


    /**
     * Wraps the top payload container in a RelativeLayout that carries that container's margins,
     * background, background image and border. It centres the wrapper and gives it a fixed id.
     * Throws if the inner container cannot be built.
     */
    @SuppressLint("ResourceType")
    private View createPopUp(InAppContainer popUpContainer)
            throws CouldNotCreateViewException, ImageNotFoundException {
        RelativeLayout primaryContainer = new RelativeLayout(context);
        // Must be set before createContainer runs, so the recursion can tell the top container
        // from nested ones.
        popUpId = popUpContainer.id;
        View view = createContainer(popUpContainer);
        if (view == null) {
            throw new CouldNotCreateViewException(
                    "One of the container/widget creation wasn't successful cannot create view further");
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins go on the wrapper's params; the inner container skips them because its id equals
        // popUpId.
        addMarginToLayout(params, popUpContainer.style);
        primaryContainer.setLayoutParams(params);
        // Aligning the pop up to the center
        ViewDimension popUpDimensions = new ViewDimension(
                getViewDimensionsFromPercentage(popUpContainer.style).width,
                getUnspecifiedViewDimension(view).height
        );
        // The styling dimensions use the percentage width and the measured height of the built
        // content. They size any background image so it matches the content.
        Logger.v(TAG + " createPopUp() : Pop up view Dimensions: " + popUpDimensions);
        // styling container.
        styleContainer(primaryContainer, (ContainerStyle) popUpContainer.style, popUpDimensions);
        // Added after styleContainer, so a background ImageView added there is an earlier child
        // and is drawn beneath the content.
        primaryContainer.addView(view);
        // Always centres the wrapper vertically and horizontally in the root.
        alignContainer(primaryContainer, nativeCampaignPayload.getAlignment());
        // alignCloseButton refers to this fixed id through popUpView.getId().
        primaryContainer.setId(12345);
        return primaryContainer;
    }

    private void alignContainer(View view, TemplateAlignment alignment) {
        // The cast relies on createPopUp having set RelativeLayout.LayoutParams on the view first.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        // Aligning the pop up to the center of the view.
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        view.setLayoutParams(params);
    }

    /**
     * Recursively turns a payload container into a LinearLayout. Each child whose display flag is
     * true becomes a widget view or a nested container, in payload order. Any child that yields no
     * view throws and aborts the campaign. The container is then sized, and unless it is the
     * pop-up's top container, it also gets margins, padding and its own background and border.
     */
    private View createContainer(InAppContainer inAppContainer)
            throws CouldNotCreateViewException, ImageNotFoundException {
        LinearLayout container = new LinearLayout(context);
        switch (inAppContainer.orientation) {
            case VERTICAL:
                container.setOrientation(LinearLayout.VERTICAL);
                break;
            // HORIZONTAL rows centre their children horizontally here, because setLayoutGravity
            // only sets child gravity for vertical parents.
            case HORIZONTAL:
                container.setOrientation(LinearLayout.HORIZONTAL);
                container.setGravity(Gravity.CENTER_HORIZONTAL);
                break;
            default:
                //by default orientation will be vertical
                break;
        }

        View view = null;
        for (Widget widget : inAppContainer.widgets) {
            switch (widget.type) {
                case WIDGET:
                    InAppWidget inAppWidget = (InAppWidget) widget.inAppWidget;
                    // Hidden widgets are skipped entirely and take no space in the layout.
                    if (!inAppWidget.component.style.display) {
                        Logger.v(TAG + " createContainer() :" +
                                " Display type of widget is false. Will not create widget. " + inAppWidget);
                        continue;
                    } else {
                        // The parent's orientation is passed down so the widget can choose its own
                        // layout gravity.
                        view = createWidget(inAppWidget, inAppContainer.orientation);
                    }
                    break;
                case CONTAINER:
                    InAppContainer childContainer = (InAppContainer) widget.inAppWidget;
                    if (!childContainer.style.display) {
                        Logger.v(TAG + " createContainer() :" +
                                " Display type of container is false. Will not create container. " + childContainer);
                        continue;
                    } else {
                        // Recursion depth follows the payload's nesting of containers.
                        view = createContainer(childContainer);
                    }
                    break;
                default:
                    //do nothing
                    break;
            }
            if (view != null) {
                container.addView(view);
            } else {
                throw new CouldNotCreateViewException(
                        "One of the container/widget creation wasn't successful " +
                                "cannot create view further");
            }
        }
        Logger.v(TAG + " createContainer() : " + inAppContainer.style);
        // Sized after all children are added, so the measured height includes them. This replaces
        // the container's layout params.
        setViewDimensionsPopUp(container, inAppContainer.style);
        // For the pop-up's top container, margins and styling are applied to the wrapper by
        // createPopUp, so they are not repeated here. The cast works because
        // setViewDimensionsPopUp just installed RelativeLayout.LayoutParams.
        if (popUpId != inAppContainer.id) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
            addMarginToLayout(params, inAppContainer.style);
            container.setLayoutParams(params);
            Spacing padding = transformPadding(inAppContainer.style.padding);
            container.setPadding(padding.left, padding.top, padding.right, padding.bottom);
            styleContainer(container, (ContainerStyle) inAppContainer.style);
        }
        // Container view ids are the payload id plus 20000, matching the root's offset.
        container.setId(inAppContainer.id + 20000);
        return container;
    }

    /**
     * Width is the payload percentage. Height is the larger of the payload height (or WRAP_CONTENT
     * for -2) and the measured height. For example, 10% of 2000 = 200 against a measured 260 gives
     * 260. Fresh RelativeLayout.LayoutParams replace any existing params.
     */
    private void setViewDimensionsPopUp(View view, InAppStyle inAppStyle) {
        ViewDimension inAppPopUpDimension = getViewDimensionsFromPercentage(inAppStyle);
        Logger.v(TAG + " setViewDimensionsPopUp() : Campaign Dimension " + inAppPopUpDimension);
        ViewDimension computedDimension = getUnspecifiedViewDimension(view);
        Logger.v(TAG + " setViewDimensionsPopUp() : Computed dimension: " + computedDimension);
        inAppPopUpDimension.height = Math.max(inAppPopUpDimension.height, computedDimension.height);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(inAppPopUpDimension.width,
                inAppPopUpDimension.height);
        view.setLayoutParams(params);
    }

    /**
     * Dispatches on view type. Any type other than TEXT, IMAGE, BUTTON or RATING throws. Each
     * built view gets id WIDGET_BASE_ID plus its payload id, becomes clickable, and receives the
     * widget's actions.
     */
    private View createWidget(InAppWidget inAppWidget, Orientation parentOrientation)
            throws ImageNotFoundException, CouldNotCreateViewException {
        Logger.v(TAG + " createWidget() : Creating widget: " + inAppWidget);
        View view = null;
        switch (inAppWidget.viewType) {
            case TEXT:
                view = createTextView(inAppWidget, parentOrientation);
                break;
            case IMAGE:
                view = createImageView(inAppWidget, parentOrientation);
                break;
            case BUTTON:
                view = createButton(inAppWidget, parentOrientation);
                break;
            case RATING:
                view = createRatingBar(inAppWidget, parentOrientation);
                break;
            default:
                //do nothing.
        }
        if (view == null) {
            throw new CouldNotCreateViewException("View type not recognised. Type " + inAppWidget.viewType);
        }
        // This id is what markClickedIfRequired later compares against to detect primary-widget
        // clicks.
        view.setId(WIDGET_BASE_ID + inAppWidget.id);
        view.setClickable(true);
        addAction(view, inAppWidget.actions);
        return view;
    }


    /**
     * Builds a centred TextView. Width is a payload percentage and height always wraps the text.
     * Fill colour and border are combined into one GradientDrawable background.
     */
    private TextView createTextView(InAppWidget textWidget, Orientation parentOrientation) {
        Logger.v(TAG + " createTextView() : Will create text widget: " + textWidget);
        TextView textView = new TextView(context);
        setTextContent(textView, textWidget.component);
        TextStyle textStyle = (TextStyle) textWidget.component.style;
        // TextView.setTextSize(float) interprets the value as scaled pixels (sp).
        textView.setTextSize(textStyle.font.size);
        if (textStyle.font.color != null) {
            textView.setTextColor(getColor(textStyle.font.color));
        }
        // getIdentifier returns 0 when no font resource has this name, so the default typeface is
        // kept.
        int typeface_id =
                context.getResources().getIdentifier(textStyle.font.name, "font", context.getPackageName());
        if (typeface_id > 0) {
            Typeface typeface = ResourcesCompat.getFont(context, typeface_id);
            textView.setTypeface(typeface);
        }
        ViewDimension textDimensions = getViewDimensionsFromPercentage(textWidget.component.style);
        Logger.v(TAG + " createTextView() : Campaign Dimension: " + textDimensions);
        // Any payload height is discarded; text height always wraps its content.
        textDimensions.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        Spacing padding = transformPadding(textStyle.padding);
        Logger.v(TAG + " createTextView() : Padding: " + padding);
        textView.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        Logger.v(TAG + " createTextView() : Final Dimensions: " + textDimensions);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(textDimensions.width,
                textDimensions.height);
        //setting gravity
        setLayoutGravity(params, parentOrientation);
        Spacing margin = transformMargin(textStyle.margin);
        params.setMargins(margin.left, margin.top, margin.right, margin.bottom);
        textView.setLayoutParams(params);
        // One drawable collects both fill and stroke so both show. It is applied even when neither
        // is set.
        GradientDrawable drawable = new GradientDrawable();
        if (textStyle.background != null && textStyle.background.color != null) {
            drawable.setColor(getColor(textStyle.background.color));
        }
        if (textStyle.border != null) {
            getBorder(textStyle.border, drawable);
        }
        applyBackgroundToView(textView, drawable);
        textView.setGravity(Gravity.CENTER);
        return textView;
    }

    /**
     * Builds an image widget, either a GIF loaded by Glide or a downloaded bitmap. Height is
     * derived from the aspect ratio at the payload width. The image is wrapped in a LinearLayout
     * that carries margins and gravity, and whose padding equals the border width so the border
     * drawable shows around the image.
     */
    @SuppressLint("CheckResult")
    private LinearLayout createImageView(InAppWidget imageWidget, Orientation parentOrientation) throws ImageNotFoundException {
        Logger.v(TAG + " createImageView() : Will create this widget: " + imageWidget);
        ImageStyle imageStyle = (ImageStyle) imageWidget.component.style;
        // Checked before any fetch. The resulting UnsupportedOperationException is what
        // createInApp records as a stat.
        if (MoEUtils.isGif(imageWidget.component.content) && !InAppUtils.hasGifSupport()) {
            Logger.w(TAG +
                    " createImageView() : Image is of gif type, gif dependency not add");
            throw new UnsupportedOperationException("library not support gif not added.");
        }
        ImageView imageView = new ImageView(context);
        if (MoEUtils.isGif(imageWidget.component.content)) {
            File gifFile =
                    imageManager.getGifFromUrl(imageWidget.component.content,
                            nativeCampaignPayload.getCampaignId());
            // A missing or absent GIF file fails the campaign through createInApp's
            // ImageNotFoundException branch.
            if (gifFile == null || !gifFile.exists()) {
                throw new ImageNotFoundException("Gif Download failure");
            }
            Logger.v(TAG + " createImageView() : Real dimensions: " +
                    new ViewDimension((int) imageStyle.realWidth, (int) imageStyle.realHeight));
            ViewDimension imageDimensions = getViewDimensionsFromPercentage(imageWidget.component.style);
            Logger.v(TAG + " createImageView() : Campaign Dimension: " + imageDimensions);
            // GIF height uses the payload's real size. For example, real 400×300 at a width of 540
            // px gives 300 × 540 / 400 = 405 px.
            imageDimensions.height = (int) ((imageStyle.realHeight * imageDimensions.width) /
                    imageStyle.realWidth);
            Logger.v(TAG + " createImageView() : Final Dimensions: " + imageDimensions);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageDimensions.width,
                    imageDimensions.height);
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // This method runs on a worker thread, so the Glide load is posted to the main looper.
            // Load failures there are only logged and do not fail the campaign.
            Handler mainThread = new Handler(Looper.getMainLooper());
            mainThread.post(() -> {
                try {
                    Glide.with(context).asGif().load(gifFile).into(imageView);
                } catch (Exception e) {
                    Logger.e(TAG + " styleContainer() : ", e);
                }
            });
        } else {
            Bitmap image = imageManager.getImageFromUrl(context, imageWidget.component.content,
                    nativeCampaignPayload.getCampaignId());
            if (image == null) {
                throw new ImageNotFoundException("Image Download failure");
            }
            ViewDimension imageDimensions = getViewDimensionsFromPercentage(imageWidget.component.style);
            Logger.v(TAG + " createImageView() : Campaign Dimensions: " + imageDimensions);
            ViewDimension realImageDimensions = new ViewDimension(image.getWidth(), image.getHeight());
            Logger.v(TAG + " createImageView() : Image dimensions: " + realImageDimensions);
            // Integer arithmetic on the bitmap's own size. For example, a 600×400 bitmap at a
            // width of 540 gives 400 × 540 / 600 = 360 px.
            imageDimensions.height = (realImageDimensions.height * imageDimensions.width) /
                    realImageDimensions.width;
            Logger.v(TAG + " createImageView() : Final dimensions: " + imageDimensions);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageDimensions.width,
                    imageDimensions.height);
            imageView.setLayoutParams(params);
            // The bitmap is rescaled to the exact layout size, so the ImageView does not scale it
            // further.
            Bitmap resizeBitmap = getScaledBitmap(image, imageDimensions);
            imageView.setImageBitmap(resizeBitmap);
        }
        Spacing padding = transformPadding(imageStyle.padding);
        imageView.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        // The wrapper copies the image's width and height. Margins and gravity go on the wrapper
        // rather than the image.
        LinearLayout imageWrapper = new LinearLayout(context);
        LinearLayout.LayoutParams imageWrapperParams = new LinearLayout.LayoutParams(imageView.getLayoutParams().width,
                imageView.getLayoutParams().height);
        Spacing margin = transformMargin(imageStyle.margin);
        imageWrapperParams.setMargins(margin.left, margin.top, margin.right, margin.bottom);
        imageWrapperParams.leftMargin = margin.left;
        imageWrapperParams.rightMargin = margin.right;
        imageWrapperParams.topMargin = margin.top;
        imageWrapperParams.bottomMargin = margin.bottom;
        // setting gravity
        setLayoutGravity(imageWrapperParams, parentOrientation);
        imageWrapper.setLayoutParams(imageWrapperParams);
        // Border width is dp converted to px, for example 2 dp at density 3 gives 6 px. That
        // padding leaves a ring of the wrapper's border drawable visible around the image.
        int borderWidth = 0;
        if (imageStyle.border != null) {
            borderWidth = transformToPx(imageStyle.border.width);
        }
        imageWrapper.setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
        if (imageStyle.border != null) {
            applyBackgroundToView(imageWrapper, getBorder(imageStyle.border));
        }
        imageWrapper.addView(imageView);
        return imageWrapper;
    }

    /**
     * Returns a new filtered bitmap of exactly the given size. Bitmap creation rejects a zero
     * width or height with an IllegalArgumentException, which createInApp would catch and log.
     */
    private Bitmap getScaledBitmap(Bitmap bitmapImage, ViewDimension bitmapDimensions) {
        return Bitmap.createScaledBitmap(bitmapImage, bitmapDimensions.width,
                bitmapDimensions.height, true);
    }

    /**
     * Builds a centred Button with payload text, font, padding, margins, fill and border. Width is
     * a payload percentage. The payload height is replaced by minHeight only when minHeight is
     * taller than the measured button; for example, 48 dp at density 2 gives 96, which beats a
     * measured 80 but not a measured 120.
     */
    private Button createButton(InAppWidget buttonWidget, Orientation parentOrientation) {
        Logger.v(TAG + " createButton() : Will create button widget " + buttonWidget);
        Button button = new Button(context);
        // Text is set before measuring, so the measured size reflects the content.
        setTextContent(button, buttonWidget.component);
        ButtonStyle style = (ButtonStyle) buttonWidget.component.style;
        Logger.v(TAG + " createButton() : Style: " + style);
        button.setTextSize(style.font.size);
        if (style.font.color != null) {
            button.setTextColor(getColor(style.font.color));
        }
        int typeface_id =
                context.getResources().getIdentifier(style.font.name, "font", context.getPackageName());
        if (typeface_id > 0) {
            Typeface typeface = ResourcesCompat.getFont(context, typeface_id);
            button.setTypeface(typeface);
        }
        ViewDimension buttonDimensions = getViewDimensionsFromPercentage(buttonWidget.component.style);
        Logger.v(TAG + " createButton() : Campaign Dimension: " + buttonDimensions);
        Spacing padding = transformPadding(style.padding);
        Logger.v(TAG + " createButton() : Padding: " + padding);
        button.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        // Measured after padding is set, so padding counts toward the height compared with
        // minHeight.
        ViewDimension computedButtonDimensions = getUnspecifiedViewDimension(button);
        Logger.v(TAG + " createButton() : Calculated Dimensions: " + computedButtonDimensions);
        int min_height = transformToPx(style.minHeight);
        Logger.v(TAG + " createButton() : Minimum height for widget: " + min_height);
        if (min_height > computedButtonDimensions.height) {
            buttonDimensions.height = min_height;
        }
        Logger.v(TAG + " createButton() : Final Dimensions: " + buttonDimensions);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonDimensions.width,
                buttonDimensions.height);
        //setting gravity
        setLayoutGravity(params, parentOrientation);
        Spacing margin = transformMargin(style.margin);
        params.setMargins(margin.left, margin.top, margin.right, margin.bottom);
        button.setLayoutParams(params);
        //apply background and border for display
        GradientDrawable drawable = new GradientDrawable();
        if (style.background != null && style.background.color != null) {
            drawable.setColor(getColor(style.background.color));
        }
        if (style.border != null) {
            getBorder(style.border, drawable);
        }
        applyBackgroundToView(button, drawable);
        button.setGravity(Gravity.CENTER);
        return button;
    }

    /**
     * Create a star rating bar.
     *
     * @param ratingWidget The widget type representation of the widget.
     * @return The rating bar.
     */
    private MoERatingBar createRatingBar(InAppWidget ratingWidget, Orientation parentOrientation) {
        // Builds an interactive rating bar with the payload's star count, a half-star or
        // whole-star step, and a colour. Width is a payload percentage and height is realHeight dp
        // converted to px, for example 40 at density 2.5 gives 100 px. Only a border is drawn,
        // never a fill colour.
        Logger.v(TAG + " createRatingBar() : Will create rating widget: " + ratingWidget);
        MoERatingBar ratingBar = new MoERatingBar(context);
        // Not an indicator, so the user can change the rating by touch.
        ratingBar.setIsIndicator(false);
        RatingStyle style = (RatingStyle) ratingWidget.component.style;
        ratingBar.setNumStars(style.numberOfStars);
        if (style.isHalfStepAllowed) {
            ratingBar.setStepSize(0.5f);
        } else {
            ratingBar.setStepSize(1.0f);
        }
        ratingBar.setColor(getColor(style.color));
        ViewDimension ratingBarDimensions = new ViewDimension(
                getViewDimensionsFromPercentage(style).width, (int) (style.realHeight * densityScale));
        Logger.v(TAG + " createRatingBar() : Campaign dimensions: " + ratingBarDimensions);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ratingBarDimensions.width,
                ratingBarDimensions.height);
        // setting gravity
        setLayoutGravity(params, parentOrientation);
        Spacing margin = transformMargin(style.margin);
        params.setMargins(margin.left, margin.top, margin.right, margin.bottom);
        ratingBar.setLayoutParams(params);
        //apply background and border for display
        GradientDrawable drawable = new GradientDrawable();
        if (style.border != null) {
            getBorder(style.border, drawable);
        }
        applyBackgroundToView(ratingBar, drawable);
        return ratingBar;
    }

    /**
     * Replaces any existing background. This is why styleContainer copies the fill colour into the
     * border drawable before applying it.
     */
    private void applyBackgroundToView(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /**
     * Convenience overload that starts from a fresh, empty GradientDrawable.
     */
    private GradientDrawable getBorder(Border border) {
        GradientDrawable drawable = new GradientDrawable();
        return getBorder(border, drawable);
    }

    /**
     * Adds corner radius and stroke in dp, converted to px, only when they are set. For example, a
     * radius of 8 at density 3 gives 24 px. A stroke needs both a colour and a non-zero width; a
     * width of 1.5 at density 3 gives (int) 4.5 = 4 px.
     */
    private GradientDrawable getBorder(Border border, GradientDrawable gradientDrawable) {
        if (border.radius != 0.0) {
            gradientDrawable.setCornerRadius((float) (border.radius) * densityScale);
        }
        if (border.color != null && border.width != 0.0) {
            gradientDrawable.setStroke(
                    (int) (border.width * densityScale), getColor(border.color));
        }
        return gradientDrawable;
    }

    //Adds the click actions to the view
    private void addAction(View view, final List<Action> actions) {
        // With a null list no listener is attached, though callers may still have made the view
        // clickable.
        if (actions == null) {
            Logger.v(TAG + " addAction() : View does not have any actionType.");
            return;
        }
        Logger.v(TAG + " addAction() : Will try to execute actionType: " + actions);
        // On click, the primary-widget check runs first, then every action executes in list order.
        // A new ActionManager is created per click and receives the activity, the root view and
        // the payload.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markClickedIfRequired(v.getId());
                ActionManager actionManager = new ActionManager();
                for (Action action : actions) {
                    Logger.v(TAG + " onClick() : Will execute actionType: " + action);
                    actionManager.onActionPerformed(activity, inAppView, action,
                            nativeCampaignPayload);
                }
            }
        });
    }

    /**
     * Logs a primary-widget click when the view id equals the payload's primary widget id plus
     * WIDGET_BASE_ID, for example primary widget 7 and view id 30007.
     */
    private void markClickedIfRequired(int viewId) {
        if (nativeCampaignPayload.getPrimaryWidget() + WIDGET_BASE_ID == viewId) {
            InAppController.getInstance().logPrimaryWidgetClicked(context, nativeCampaignPayload.getCampaignId());
        }
    }

    /**
     * Same percentage rule as transformMargin, but writes straight into RelativeLayout params.
     * Horizontal margins use the device width and vertical margins the device height; zeros stay
     * 0.
     */
    private void addMarginToLayout(RelativeLayout.LayoutParams params, InAppStyle inAppStyle) {
        Margin margin = inAppStyle.margin;
        params.leftMargin = margin.left == 0
                ? 0
                : transformViewDimension(margin.left, parentViewDimensions.width);
        params.rightMargin = margin.right == 0
                ? 0
                : transformViewDimension(margin.right, parentViewDimensions.width);
        params.topMargin = margin.top == 0
                ? 0
                : transformViewDimension(margin.top, parentViewDimensions.height);
        params.bottomMargin = margin.bottom == 0
                ? 0
                : transformViewDimension(margin.bottom, parentViewDimensions.height);
    }

    /**
     * Shared by text views and buttons. setAllCaps(false) keeps the payload's casing on buttons,
     * whose theme may capitalise text.
     */
    private void setTextContent(TextView textView, InAppComponent component) {
        textView.setText(component.content);
        textView.setAllCaps(false);
    }

    /**
     * Measures with no constraints to get the view's natural size. Callers use this before layout
     * params are final to compare against payload sizes.
     */
    private ViewDimension getUnspecifiedViewDimension(View view) {
        view.measure(
                View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED
        );
        return new ViewDimension(view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    /**
     * Width is always a percentage of the device width. A style height of -2 maps to WRAP_CONTENT;
     * any other value is a percentage of the device height.
     */
    private ViewDimension getViewDimensionsFromPercentage(InAppStyle style) {
        return new ViewDimension(transformViewDimension(style.width, parentViewDimensions.width),
                (style.height == -2) ?
                        ViewGroup.LayoutParams.WRAP_CONTENT
                        : transformViewDimension(style.height, parentViewDimensions.height));
    }

    /**
     * Transforms and calculates the view dimension with respect to its width,height percentage.
     *
     * @return The view dimension. i.e. width x height of the view in px.
     */
    private int transformViewDimension(double percentage, int screenDimension) {
        // Truncates toward zero; for example, 33.3% of 1080 is 359.64, which becomes 359 px.
        return (int) (percentage * screenDimension / 100);
    }

    /**
     * Transforms the padding from percentage representation to {@link Spacing} standard representation.
     *
     * @return The padding in px form.
     */
    private Spacing transformPadding(Padding padding) {
        // Padding follows the same rule as margins: left and right against the device width, top
        // and bottom against its height, and zero stays 0.
        Spacing transformedPadding = new Spacing(
                padding.left == 0 ? 0 : transformViewDimension(padding.left, parentViewDimensions.width),
                padding.right == 0 ? 0 : transformViewDimension(padding.right, parentViewDimensions.width),
                padding.top == 0 ? 0 : transformViewDimension(padding.top, parentViewDimensions.height),
                padding.bottom == 0 ? 0 : transformViewDimension(padding.bottom, parentViewDimensions.height)
        );
        Logger.v(TAG + " transformPadding() : Padding: " + transformedPadding);
        return transformedPadding;
    }

    /**
     * Styles nested containers. A fill colour alone is set directly. When a border exists, a
     * border drawable that also carries the fill colour replaces that background, so the colour is
     * not lost.
     */
    private void styleContainer(LinearLayout container, ContainerStyle containerStyle) {
        if (containerStyle.background != null && containerStyle.background.color != null) {
            container.setBackgroundColor(getColor(containerStyle.background.color));
        }
        if (containerStyle.border != null) {
            GradientDrawable drawable = getBorder(containerStyle.border);
            if (containerStyle.background != null && containerStyle.background.color != null) {
                drawable.setColor(getColor(containerStyle.background.color));
            }
            applyBackgroundToView(container, drawable);
        }
    }

    /**
     * Styles the pop-up wrapper or the root. Without a background, it returns before any border is
     * handled. Otherwise it grows the padding by the border width, adds any background image or
     * GIF as a child sized to containerDimensions, and finally sets a drawable with the fill
     * colour and border.
     */
    private void styleContainer(RelativeLayout inAppContainer, ContainerStyle inAppContainerStyle,
            ViewDimension containerDimensions) throws ImageNotFoundException {
        if (inAppContainerStyle.background == null) {
            return;
        }
        int borderWidth = 0;
        if (inAppContainerStyle.border != null) {
            // Border dp is truncated to an int before scaling, so 1.5 dp at density 3 gives 3 px.
            borderWidth =
                    (int) ((int) (inAppContainerStyle.border.width) * densityScale);
        }
        // Padding on every side grows by the border width so children do not draw over the stroke.
        if (borderWidth != 0) {
            Spacing padding = new Spacing(inAppContainer.getPaddingLeft(),
                    inAppContainer.getPaddingRight(), inAppContainer.getPaddingTop(),
                    inAppContainer.getPaddingBottom());
            inAppContainer.setPadding(padding.left + borderWidth, padding.top + borderWidth,
                    padding.right + borderWidth, padding.bottom + borderWidth);
        }
        if (inAppContainerStyle.background.content != null) {
            // both image and gif
            ImageView view = new ImageView(context);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(containerDimensions.width,
                    containerDimensions.height);
            view.setLayoutParams(params);
            // Checked before any GIF fetch; the exception reaches createInApp, which records the
            // missing-GIF-support stat.
            if (MoEUtils.isGif(inAppContainerStyle.background.content) && !InAppUtils.hasGifSupport()) {
                Logger.w(TAG + " styleContainer() : Image is of gif type, gif dependency not add");
                throw new UnsupportedOperationException("library not support gif not added.");
            }
            if (MoEUtils.isGif(inAppContainerStyle.background.content)) {
                File gifFile = imageManager.getGifFromUrl(inAppContainerStyle.background.content,
                        nativeCampaignPayload.getCampaignId());
                if (gifFile == null || !gifFile.exists()) {
                    throw new ImageNotFoundException("Gif Download failure");
                }
                // The GIF load is posted to the main thread and centre-cropped into the
                // container-sized view. Failures there are only logged.
                InAppController.getInstance().mainThreadHandler.post(() -> {
                    try {
                        Glide.with(context).asGif().load(gifFile).centerCrop().into(view);
                    } catch (Exception e) {
                        Logger.e(TAG + " styleContainer() : ", e);
                    }
                });
            } else {
                Bitmap bitmap = imageManager.getImageFromUrl(context, inAppContainerStyle.background.content,
                        nativeCampaignPayload.getCampaignId());
                if (bitmap == null) {
                    throw new ImageNotFoundException("Image Download failure");
                }
                view.setImageBitmap(bitmap);
                // FIT_XY stretches the bitmap to fill containerDimensions exactly.
                view.setScaleType(ImageView.ScaleType.FIT_XY);
            }
            // Added before the content view is attached by createPopUp, so the image sits beneath
            // the content.
            inAppContainer.addView(view);
        }
        // The fill and border drawable is applied last and becomes the container's background.
        GradientDrawable drawable = new GradientDrawable();
        if (inAppContainerStyle.background.color != null) {
            drawable.setColor(getColor(inAppContainerStyle.background.color));
        }
        if (inAppContainerStyle.border != null) {
            getBorder(inAppContainerStyle.border, drawable);
        }
        applyBackgroundToView(inAppContainer, drawable);
    }

    /**
     * Sets back press handling with the onKey listeners.
     *
     * @param inAppView The inAppView created.
     */
    private void handleBackPress(final View inAppView) {
        // Makes the root focusable and takes focus so the back key reaches its key listener.
        // EMBEDDED templates get no back handling.
        Logger.v(TAG + " handleBackPress() : will set back press handling.");
        if (nativeCampaignPayload.getTemplateType().equals("EMBEDDED")) {
            Logger.v(TAG + " handleBackPress() : ignoring for embedded view.");
            return; // back click is not supported for nudges.
        }
        inAppView.setFocusable(true);
        inAppView.setFocusableInTouchMode(true);
        inAppView.requestFocus();
        inAppView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                try {
                    // Acts only on the down event of the back key; every other key event returns
                    // false.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                        Logger.v(TAG + " handleBackPress() : on back button pressed");
                        // Cancellable campaigns play the exit animation, remove the view, notify
                        // dismissal and consume the event; others are removed and notified, and the
                        // event falls through.
                        if (nativeCampaignPayload.isCancellable()) {
                            // if campaign is cancellable then dismiss view.
                            ContainerStyle inAppContainerStyle =
                                    (ContainerStyle) nativeCampaignPayload.getPrimaryContainer().style;
                            com.moengage.inapp.internal.model.Animation animation = inAppContainerStyle.animation;
                            // An exit animation id of -1 means none; setFillAfter keeps the view
                            // at the animation's final frame.
                            if (animation != null && animation.exit != -1) {
                                Animation anim =
                                        AnimationUtils.loadAnimation(context, animation.exit);
                                anim.setFillAfter(true);
                                v.setAnimation(anim);
                            }
                            ((ViewGroup) v.getParent()).removeView(v);
                            InAppController.getInstance().handleDismiss(nativeCampaignPayload);
                            return true;
                        } else {
                            ((ViewGroup) v.getParent()).removeView(v);
                            InAppController.getInstance().handleDismiss(nativeCampaignPayload);
                            return false;
                        }
                    }
                } catch (Exception e) {
                    // Exceptions, for example a view that no longer has a parent, are logged and
                    // the event is left unconsumed.
                    Logger.e(TAG + " onKey() : ", e);
                }
                return false;
            }
        });
    }

    /**
     * Transforms the {@link Color} representation of color into a color int supported by
     * android.
     *
     * @param color The {@link Color color} representation of the color.
     * @return The parsed color value.
     */
    @ColorInt
    private int getColor(Color color) {
        // Alpha in the range 0 to 1 is scaled to 0 to 255 with rounding, so 0.5 gives (int) 128.0
        // = 128. Red, green and blue pass through unchanged.
        return android.graphics.Color.argb((int) (color.alpha * 255.0F + 0.5F), color.red, color.green,
                color.blue);
    }


    /**
     * Transforms the double value supplied in dp to px
     *
     * @param valueInDp Value to be transformed in dp.
     * @return Value in px.
     */
    private int transformToPx(double valueInDp) {
        // Converts dp to px using the activity's display metrics, truncated; for example, 1.5 dp
        // at density 2.75 gives 4 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) valueInDp,
                activity.getResources().getDisplayMetrics());
    }

    /**
     * Only children of vertical containers are centred horizontally. Horizontal containers centre
     * their children through their own gravity, set in createContainer.
     */
    private void setLayoutGravity(LinearLayout.LayoutParams params, Orientation parentOrientation) {
        if (Orientation.VERTICAL == parentOrientation) {
            params.gravity = Gravity.CENTER_HORIZONTAL;
        }
    }

}
