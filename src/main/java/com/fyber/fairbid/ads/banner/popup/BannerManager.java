/*
 * Keeps one banner entry per integer id in a static concurrent map and drives each entry's
 * lifecycle. show creates or reuses an entry and posts a show task to the caller's activity. hide
 * and destroy post their tasks to the activity that the view was built with. The three public
 * methods are synchronized on the class, so they never interleave with each other. Destruction
 * waits until the entry's load future is set, and the map mapping is removed only after the view
 * has been destroyed on the UI thread.
 */
package com.fyber.fairbid.ads.banner.popup;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.banner.BannerAdView;
import com.fyber.fairbid.ads.banner.BannerError;
import com.fyber.fairbid.ads.banner.BannerListener;
import com.fyber.fairbid.ads.banner.BannerOptions;
import com.fyber.fairbid.common.concurrency.ExecutorProvider;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.internal.FrameworkInfo;
import com.fyber.fairbid.internal.Logger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class BannerManager {
    /**
     * Shared by all callers and keyed by banner id; each value is the entry that currently owns
     * that id.
     */
    private static final ConcurrentHashMap<Integer, BannerEntry> banners = new ConcurrentHashMap<>();

    public static synchronized void show(final int id, final BannerOptions bannerOptions, final Activity activity) {
        BannerEntry entry = banners.get(id);
        // A fresh entry is built when none exists, when the existing one is being destroyed, or
        // when the options differ. For example, calling show(3, opts) twice with equal options
        // reuses the entry, and the second show task finds shown already true and does nothing.
        if (entry == null || entry.destroyRequested.get() || !entry.options.equals(bannerOptions) || entry.id != id) {
            // Clear old banner
            if (entry != null && entry.bannerView != null && entry.bannerView.getContext() != null) {
                // Run within UI thread
                ((Activity) entry.bannerView.getContext()).runOnUiThread(new BannerDestroyTask(entry, null));
            }

            Logger.info("Creating new banner ad");
            // This replaces the old entry in the map. A destroy still pending for the old entry
            // removes only its own mapping through remove(id, entry), so it cannot evict this new
            // one.
            entry = new BannerEntry(activity, id, bannerOptions);
            banners.put(id, entry);
        }

        // Loading and attaching touch views, so they run on the UI thread of the activity passed
        // in.
        activity.runOnUiThread(new BannerShowTask(entry, activity));
    }

    /**
     * Only the first call for a given entry does anything, because destroyRequested flips from
     * false to true exactly once. Later calls, and ids with no entry, return without effect.
     */
    public static synchronized void destroy(int id) {
        final BannerEntry entry = banners.get(id);
        if (entry != null) {
            boolean destroyRequested = entry.destroyRequested.compareAndSet(false, true);
            // Set the interrupt flag early, before the destroy task is posted on the UI thread.
            if (destroyRequested && entry.bannerView != null) {
                BannerView bannerView = entry.bannerView;
                if (bannerView.task != null) {
                    bannerView.task.interrupted = true;
                }
            }
            // Synchronize for state changes
            if (destroyRequested) {
                // The teardown is deferred until loadFuture is set by the listener's onLoad or
                // onError, so a banner that is still loading is not destroyed mid-load. The
                // listener then runs on the executor and hops to the UI thread.
                entry.loadFuture.addListener(new Runnable() {
                    @Override
                    public final void run() {
                        if (entry.bannerView != null && entry.bannerView.getContext() != null) {
                            ((Activity) entry.bannerView.getContext()).runOnUiThread(new BannerDestroyTask(entry,
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            // Removal runs only after the view has been destroyed
                                            // on the UI thread, and only if this entry was not
                                            // replaced in the meantime.
                                            banners.remove(id, entry);
                                        }
                                    }));
                        }
                    }
                }, ExecutorProvider.getExecutor());
            }
        }
    }

    /**
     * Acts only when the entry is currently shown. Because shown is flipped here rather than
     * inside the task, a second hide call posts nothing more.
     */
    public static synchronized void hide(int id) {
        BannerEntry entry = banners.get(id);
        if (entry != null && entry.bannerView != null  && entry.bannerView.getContext() != null) {
            // Synchronize for state changes
            if (entry.shown.compareAndSet(true, false)) {
                ((Activity) entry.bannerView.getContext()).runOnUiThread(new BannerHideTask(entry));
            }
        }
    }

    /**
     * Per-id state: the view, the container chosen from the options, the shown flag, the future
     * that is set on load or error, and the destroy-requested flag.
     */
    static final class BannerEntry {
        final int id;
        final BannerOptions options;
        final BannerAdView bannerView;
        final BannerAttachListener container;
        /**
         * The show, hide and destroy paths change this flag with compareAndSet, so each transition
         * happens once.
         */
        final AtomicReference<Boolean> shown = new AtomicReference<>(false);
        SettableFuture<Void> loadFuture = SettableFuture.create();
        AtomicBoolean destroyRequested = new AtomicBoolean(false);

        private BannerEntry(@NonNull final Activity activity, int id, @Nullable BannerOptions bannerOptions) {
            this.id = id;
            this.options = bannerOptions != null ? bannerOptions : new BannerOptions();

            this.bannerView = new BannerAdView(activity, id);
            this.bannerView.setBannerOptions(options);

            PopupAnchor anchor = options.internalOptions;
            ViewGroup container = anchor.container;
            // Container choice is ordered. An explicit ViewGroup in the anchor wins, then the
            // unity3d framework gets a popup controller, and anything else gets the fallback
            // container.
            if (container != null) {
                this.container = new ViewGroupBannerContainer(container);
            } else if ("unity3d".equals(FrameworkInfo.framework)) {
                this.container = new BannerPopupController(bannerView, anchor);
            } else {
                this.container = new FallbackBannerContainer(bannerView, anchor);
            }

            this.bannerView.setBannerListener(new BannerListenerImpl());
        }

        private class BannerListenerImpl implements BannerListener {
            @Override public final void onLoad(String placementId) {
                container.onBannerLoaded(bannerView);
                // Setting the future releases any destroy that is waiting on this entry.
                loadFuture.set(null);
            }
            @Override public final void onError(String placementId, BannerError error) {
                // The future is set before destroy is called, so the listener that destroy adds
                // finds the future already complete.
                loadFuture.set(null);
                // Destroys only while this entry still owns the id, so a failed load of a replaced
                // entry cannot tear down its replacement.
                if (banners.get(BannerEntry.this.id) == BannerEntry.this) {
                    BannerManager.destroy(BannerEntry.this.id);
                }
            }
            @Override public final void onClick(String placementId) {}
            @Override public final void onRequestStart(@NonNull String placementId) {}
            @Override public final void onShow(@NonNull String placementId, @NonNull ImpressionData impressionData) {}
        }
    }
}
