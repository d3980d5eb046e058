/*
 * Puts an ad view unit controller's content inside a frame that centres its child and exposes that
 * frame as the banner view. It reports a width of -1, uses the full width, and takes its height
 * from the controller's content height. A partial destroy unbinds the view, while a full destroy
 * tears down the controller and the cached ad's state. notifySizeChanged forwards the current
 * content height to the registered listener.
 */
package com.fyber.fairbid.inneractive;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.fyber.fairbid.common.banner.BannerWrapper;
import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController;

public final class InneractiveBannerWrapper implements BannerWrapper {
    private final FrameLayout contentView;
    public InneractiveAdViewUnitController unitController;
    private BannerWrapper.OnSizeChangeListener sizeChangeListener;
    private boolean destroyed = false;
    private InneractiveCachedAd cachedAd;

    public InneractiveBannerWrapper(Context context,
                                    @NonNull InneractiveAdViewUnitController unitController,
                                    @NonNull InneractiveCachedAd cachedAd) {
        contentView = new CenteredFrameLayout(context);
        this.unitController = unitController;
        this.cachedAd = cachedAd;
        // The controller is bound to the frame at construction, so getRealBannerView already
        // returns a view holding the ad.
        unitController.bindView(contentView);
    }

    @Override
    public View getRealBannerView() {
        return contentView;
    }

    @Override
    public int getAdWidth() {
        return -1;
    }

    @Override
    public int getAdHeight() {
        // Returns 0 once a full destroy has cleared the controller.
        return  unitController != null ? unitController.getAdContentHeight() : 0;
    }

    @Override
    public boolean destroyBanner(boolean fully) {
        // Returns false only when the controller is already gone, so a second full destroy is a
        // no-op. A partial destroy keeps the controller and unbinds it from the frame.
        if (unitController != null) {
            if (fully && cachedAd != null) {
                // Cached ad state is cleared only while the cached ad still holds this wrapper.
                // The wrapper drops its own reference to the cached ad in either case.
                if (cachedAd.bannerWrapper == this) {
                    if (cachedAd.unitController != null) {
                        final InneractiveAdSpot adSpot = cachedAd.unitController.getAdSpot();
                        if (adSpot != null) {
                            adSpot.destroy();
                        }
                    }

                    cachedAd.eventsListener = null;
                    cachedAd.unitController = null;
                    cachedAd.showCallbacks = null;
                    cachedAd.expiryListener = null;
                    cachedAd.adRef = null;
                }

                cachedAd = null;
            }

            if (fully) {
                unitController.destroy();
                unitController = null;
            } else {
                unitController.unbindView(contentView);
            }

            destroyed = true;

            return true;
        }
        return false;
    }

    @Override
    public boolean isUsingFullWidth() {
        return true;
    }

    @Override
    public void setSizeChangeListener(OnSizeChangeListener sizeChangeListener) {
        this.sizeChangeListener = sizeChangeListener;
    }

    public void notifySizeChanged() {
        // Sends width -1 and the content height; nothing is sent without a listener or after a
        // full destroy.
        if (sizeChangeListener != null && unitController != null) {
            sizeChangeListener.onSizeChange(-1, unitController.getAdContentHeight());
        }
    }

    /**
     * To make sure the wrapped ad view is centered when the display area is larger
     */
    private static final class CenteredFrameLayout extends FrameLayout {
        public CenteredFrameLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // With a positive height, both specs are forced to EXACTLY so the frame fills the
            // given area and the centred child sits in the middle. For example, AT_MOST 1080 x 150
            // becomes EXACTLY 1080 x 150. A zero height keeps the incoming specs.
            final int actualWidth = MeasureSpec.getSize(widthMeasureSpec);
            final int actualHeight = MeasureSpec.getSize(heightMeasureSpec);

            if (actualHeight > 0) {
                final int appWidthMeasureSpec = MeasureSpec.makeMeasureSpec(actualWidth, MeasureSpec.EXACTLY);
                final int appHeightMeasureSpec = MeasureSpec.makeMeasureSpec(actualHeight, MeasureSpec.EXACTLY);
                super.onMeasure(appWidthMeasureSpec, appHeightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }

        @Override
        protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
            // Each child added with generated params gets CENTER gravity, whatever gravity it had.
            LayoutParams layoutParams = (LayoutParams) super.generateLayoutParams(p);
            layoutParams.gravity = Gravity.CENTER;
            return layoutParams;
        }
    }

}
