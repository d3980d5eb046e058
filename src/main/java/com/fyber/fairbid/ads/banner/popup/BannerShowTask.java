/*
 * UI-thread task that, the first time it runs for an entry not yet shown, starts loading the
 * banner view and attaches it to the entry's container through the activity.
 */
package com.fyber.fairbid.ads.banner.popup;

import android.app.Activity;

import com.fyber.fairbid.internal.Logger;

final class BannerShowTask implements Runnable {
    final BannerManager.BannerEntry entry;
    final Activity activity;

    BannerShowTask(BannerManager.BannerEntry entry, Activity activity) {
        this.entry = entry;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // This guard turns repeated show calls into no-ops while the entry stays shown.
        if (entry.shown.compareAndSet(false, true)) {
            entry.bannerView.load(entry.id);
            Logger.debug("Banner - show - container: " + entry.container);
            entry.container.show(entry.bannerView, activity);
        }
    }
}
