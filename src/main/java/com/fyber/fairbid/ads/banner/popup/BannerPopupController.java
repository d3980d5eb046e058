/*
 * Shows a banner view in a PopupWindow that is anchored to the activity's root view and placed at
 * its top or bottom edge according to the anchor gravity. attachToActivity records the activity
 * and either shows an existing popup again or marks a show as pending. createAndShowPopup builds
 * the popup only when a show is pending, copies the activity's system UI flags, and registers the
 * global layout and dismiss listeners. After the popup's container first lays out with a non-zero
 * width, decor view layout changes also trigger updatePopupLayout. The cached insets, fullHeightAd
 * and the saved system UI flags are shared state read by the size and offset calculations, and
 * onDismiss removes the listeners.
 */
package com.fyber.fairbid.ads.banner.popup;

import android.app.Activity;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;

import com.fyber.fairbid.common.banner.BannerWrapper;
import com.fyber.fairbid.internal.DensityUtils;
import com.fyber.fairbid.internal.WindowUtils;
import com.fyber.fairbid.internal.display.DisplayUtils;
import com.fyber.inneractive.sdk.util.k;

/**
 * Controller to manage the banner popups
 */
public final class BannerPopupController
        implements View.OnLayoutChangeListener, ViewTreeObserver.OnGlobalLayoutListener,
                   PopupWindow.OnDismissListener, BannerAttachListener {

    private BannerView banner;
    private Activity activity;
    /**
     * Set when attachToActivity runs before any popup exists; createAndShowPopup does nothing
     * unless it is true, and it is cleared after showing or on detach.
     */
    private boolean showPending = false;
    private final PopupAnchor anchor;
    private PopupWindow popupWindow;
    private int savedSystemUiVisibility;
    private final int cutoutInset;
    /**
     * Set by the banner's size change callback when the reported height is -1; while true,
     * getPopupHeight returns the whole root height.
     */
    private boolean fullHeightAd = false;
    /**
     * Both insets are refreshed only when the window is fullscreen or has a cutout, and otherwise
     * stay 0; calculateYOffset subtracts them.
     */
    private int topInset = 0;
    private int bottomInset = 0;

    public BannerPopupController(@NonNull BannerView bw, PopupAnchor anchor) {
        this.banner = bw;
        this.anchor = anchor;
        // The cutout inset is fixed at construction; activity is still null here, so the
        // banner's activity context is used. A value of -1 means no cutout and later selects the
        // decor view's UI visibility path.
        cutoutInset = DisplayUtils.hasDisplayCutout(bw.getContext()) ? DisplayUtils.getCutoutInsets((Activity) bw.getContext())[1] : -1;
    }

    /**
     * On a reattach the existing popup is shown again at once; on a first attach the show is
     * deferred to createAndShowPopup.
     */
    @Override
    public void attachToActivity(BannerView banner, Activity activity) {
        this.activity = activity;
        if (popupWindow != null) {
            boolean includeStatusBar = WindowUtils.isFullscreen(activity.getWindow())
                      || DisplayUtils.hasDisplayCutout(activity);
            showPopupAt(banner, includeStatusBar);
        } else {
            showPending = true;
        }
    }

    @Override
    public void detachFromActivity(BannerView banner) {
        // Clearing the flag makes a later createAndShowPopup return early; the dismiss also
        // triggers onDismiss, which removes the layout listeners.
        showPending = false;

        if (isPopupActive()) {
            popupWindow.dismiss();
        }
    }

    private int getPopupWidth(BannerView banner) {
        return anchor.size == null ? banner.getAdWidth() : anchor.size.getWidth();
    }

    /**
     * Reads the activity for the dp conversion, so it must only run after attachToActivity. A
     * height of 0 or less from the anchor or the ad falls back to 50 dp in pixels.
     */
    private int getPopupHeight(BannerView banner) {
        if (fullHeightAd) {
            return getRootHeight();
        }

        int height = anchor.size == null ? banner.getAdHeight() : anchor.size.getHeight();

        return height <= 0 ? DensityUtils.dpToPx(activity, 50) : height;
    }

    @Override
    public void createAndShowPopup(BannerView banner) {
        // The guard means each attach leads to at most one popup, and repeated calls while a popup
        // is showing add no second window.
        if (!showPending || banner.destroyed.get()
                || (popupWindow != null && popupWindow.isShowing())) {
            return;
        }

        popupWindow = new PopupWindow(banner, getPopupWidth(banner), getPopupHeight(banner));
        banner.setOnSizeChangeListener(new BannerWrapper.OnSizeChangeListener() {
            @Override
            public void onSizeChange(int width, int height) {
                // A height of -1 switches the popup to full root height; while showing, the saved
                // flags are reapplied before the relayout.
                BannerPopupController.this.fullHeightAd = height == -1;
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.getContentView().setSystemUiVisibility(savedSystemUiVisibility);
                    updatePopupLayout();
                }
            }
        });
        // An animation style of 0 turns off the popup's enter and exit animations.
        popupWindow.setAnimationStyle(0);
        // With a cutout the window's systemUiVisibility is copied; without one the decor view's
        // system UI visibility is used instead.
        savedSystemUiVisibility = cutoutInset >= 0
                ? activity.getWindow().getAttributes().systemUiVisibility
                : activity.getWindow().getDecorView().getSystemUiVisibility();
        popupWindow.getContentView().setSystemUiVisibility(savedSystemUiVisibility);
        boolean includeStatusBar = WindowUtils.isFullscreen(activity.getWindow())
                || DisplayUtils.hasDisplayCutout(activity);
        // Fullscreen or cutout windows keep the sub-panel type and read insets instead, while
        // other windows on API 28+ use the attached-dialog type. setWindowLayoutType only exists
        // from API 23, so older devices keep the default type.
        int windowLayoutType = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL;
        if (includeStatusBar) {
            // status bar stuff
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                topInset = WindowUtils.getTopInset(getRootView());
                bottomInset = WindowUtils.getBottomInset(getRootView());
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            windowLayoutType = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            popupWindow.setWindowLayoutType(windowLayoutType);
        }
        activity.getWindow().getDecorView().getRootView().getViewTreeObserver()
                .addOnGlobalLayoutListener(this);
        popupWindow.setOnDismissListener(this);
        showPopupAt(banner, includeStatusBar);
        // Cleared only after the popup is shown, so further calls return at the guard.
        showPending = false;
    }

    /**
     * Uses the root view's width when the whole window chain is present, and otherwise falls back
     * to k.q(); getRootHeight follows the same pattern with k.p().
     */
    private int getRootWidth() {
        if (activity != null && activity.getWindow() != null && activity.getWindow().getDecorView() != null &&
                activity.getWindow().getDecorView().getRootView() != null) {
            return activity.getWindow().getDecorView().getRootView().getWidth();
        } else {
            return k.q();
        }
    }

    private int getRootHeight() {
        if (activity != null && activity.getWindow() != null && activity.getWindow().getDecorView() != null &&
                activity.getWindow().getDecorView().getRootView() != null) {
            return activity.getWindow().getDecorView().getRootView().getHeight();
        } else {
            return k.p();
        }
    }

    private View getRootView() {
        return activity.getWindow().getDecorView().getRootView();
    }

    private void showPopupAt(BannerView banner, boolean includeStatusBar) {
        int x = calculateXOffset(banner.isFullWidth());

        int y = calculateYOffset(banner);

        popupWindow.setTouchable(true);

        if (includeStatusBar) {
            popupWindow.setClippingEnabled(false);
        }

        // The y offset is negative, so the drop-down is pulled up from below the root view into
        // it. With clipping off, the popup may also extend over the status bar area.
        popupWindow.showAsDropDown(getRootView(), x, y);

        ViewGroup decorView = null;
        // The popup's container is the content view's parent when that is a ViewGroup, and
        // otherwise the banner's root view.
        if (null != popupWindow
                && null != popupWindow.getContentView()
                && null != popupWindow.getContentView().getParent()
                && popupWindow.getContentView().getParent() instanceof ViewGroup) {
            decorView = (ViewGroup) popupWindow.getContentView().getParent();
        } else if (banner.getRootView() instanceof ViewGroup) {
            decorView = (ViewGroup) banner.getRootView();
        }

        if (decorView != null) {
            decorView.setId(android.R.id.content);

            // Allows to get an updated rootView dimensions for layouting
            decorView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Waits for the first pass with a real width, then removes itself so it runs
                    // once. It then listens on the decor view, sets the dismiss listener again and
                    // relayouts with the measured size.
                    if (v.getWidth() > 0) {
                        v.removeOnLayoutChangeListener(this);

                        if (activity != null && activity.getWindow() != null && activity.getWindow().getDecorView() != null) {
                            activity.getWindow().getDecorView().addOnLayoutChangeListener(BannerPopupController.this);
                            popupWindow.setOnDismissListener(BannerPopupController.this);
                            updatePopupLayout();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only width changes while the popup is showing, such as a rotation, cause a relayout.
        // Unlike creation, the insets here are refreshed for fullscreen windows only, not for
        // cutouts.
        if (!popupWindow.isShowing() || (oldRight - oldLeft) == (right - left)) {
            return;
        }

        boolean includeStatusBar = activity != null && WindowUtils.isFullscreen(activity.getWindow());
        if (includeStatusBar) {
            topInset = WindowUtils.getTopInset(getRootView());
            bottomInset = WindowUtils.getBottomInset(getRootView());
        }

        updatePopupLayout();
    }

    private void updatePopupLayout() {
        boolean fullScreen = banner.isFullWidth();

        int y = calculateYOffset(banner);

        int x = calculateXOffset(fullScreen);

        int w = popupWindow.getWidth();
        int r = getRootWidth();
        // Full-width banners take the root width. Otherwise the width is the smallest of the
        // current width, the root width and the wanted width, except that a -1 width with a
        // positive root width takes the root width. Example: 728, root 600, wanted 728 gives 600.
        w = !fullScreen && (w != -1 || r <=0)
            ? Math.min(Math.min(w, r), getPopupWidth(banner))
            : r;
        int h = getPopupHeight(banner);

        // Everything is computed first, but the update is skipped when there is no activity, the
        // activity is finishing or there is no popup.
        if (!isPopupActive()) {
            return;
        }

        if (cutoutInset >= 0) {
            // prevent cutting the content
            popupWindow.setClippingEnabled(false);
        }
        popupWindow.update(getRootView(), x, y, w, h);
    }

    @Override
    public void onDismiss() {
        // Removes the decor view and root view listeners added by showPopupAt and
        // createAndShowPopup, so no relayouts run after the dismiss.
        if (activity != null && activity.getWindow() != null
                && activity.getWindow().getDecorView() != null) {
            activity.getWindow().getDecorView().removeOnLayoutChangeListener(this);

            if (activity.getWindow().getDecorView().getRootView() != null) {
                activity.getWindow().getDecorView().getRootView().getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);
            }
        }
    }

    private int calculateYOffset(BannerView banner) {
        int cutoutInset = 0;
        // The cutout is counted only when the root is taller than it is wide; a stored -1 (no
        // cutout) becomes 0.
        if (getRootHeight() > getRootWidth()) {
            // if in portrait mode
            cutoutInset = Math.max(0, this.cutoutInset);
        }

        if (anchor.gravity == Gravity.BOTTOM) {
            // Example: popup 150, bottom inset 0, cutout 80 gives y = -70, placing the popup above
            // the bottom anchor.
            return -getPopupHeight(banner) - bottomInset + cutoutInset;
        } else {
            // Example: root height 2000, top inset 60, portrait cutout 0 gives y = -1940, which
            // moves the popup from below the root view to 60 px under its top edge.
            return -getRootHeight() + topInset - cutoutInset;
        }
    }

    private int calculateXOffset(boolean fullScreen) {
        // Example: root 1080, popup 320 gives x = 380, centring it; full-width banners start at 0.
        int x = fullScreen ? 0 : (getRootWidth() - getPopupWidth(banner)) / 2;
        return x;
    }

    @Override
    public void onGlobalLayout() {
        // Runs on every global layout pass of the root view while the popup shows, keeping its
        // size and offsets in step.
        if (popupWindow.isShowing()) {
            updatePopupLayout();
        }
    }

    private boolean isPopupActive() {
        return (null != activity && !activity.isFinishing() && null != popupWindow);
    }
}
