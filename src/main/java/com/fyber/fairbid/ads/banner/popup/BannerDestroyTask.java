/*
 * Runnable meant for a UI thread that tears down one banner entry. It hides the entry's container
 * if the entry is still marked shown, destroys the banner view, and then runs the optional
 * completion callback.
 */
package com.fyber.fairbid.ads.banner.popup;

import com.fyber.fairbid.internal.Logger;

final class BannerDestroyTask implements Runnable {
    final BannerManager.BannerEntry entry;
    final Runnable callback;

    BannerDestroyTask(BannerManager.BannerEntry entry, Runnable callback) {
        this.entry = entry;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // The compareAndSet lets only one hide through, so a BannerHideTask queued for the same
        // entry does not hide the container a second time.
        if (entry.shown.compareAndSet(true, false)) {
            Logger.debug("Banner - destroy - hide container: " + entry.container);
            entry.container.hide(entry.bannerView);
        }

        Logger.debug("Banner - destroy - banner view: " + entry.bannerView);
        entry.bannerView.destroy();

        // A null callback is allowed; show passes null when it discards a replaced entry.
        if (callback != null) {
            callback.run();
        }
    }
}
