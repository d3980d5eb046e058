/*
 * Formats and writes debug lines for an auction agent, each prefixed with the calling thread's
 * name, the agent's identity hash, the ad type and the placement. Both debug overloads pass
 * through buildLogMessage and return the same logger, so calls can be chained.
 */
package com.fyber.fairbid.auction;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;

import java.util.Locale;

public final class AuctionLogger {


    private final String placement;
    private final Constants.AdType adType;
    private final String ownerHash;

    AuctionLogger(@NonNull String placement,
                  @NonNull Constants.AdType adType,
                  @SuppressWarnings("SameParameterValue") AuctionAgent auctionAgent) {
        this.placement = placement;
        this.adType = adType;
        // Identity hash in hex, so two agents for the same placement can be told apart in the log;
        // a null agent gives an empty string, which buildLogMessage then leaves out along with its
        // parentheses.
        ownerHash = auctionAgent != null ? Integer.toHexString(System.identityHashCode(auctionAgent)) : "";
    }

    public final AuctionLogger debug(String event) {
        Logger.debug(buildLogMessage(event));
        return this;
    }

    public final AuctionLogger debug(String event, Object... params) {
        // Locale.ENGLISH keeps numbers formatted the same whatever the device locale.
        Logger.debug(buildLogMessage(String.format(Locale.ENGLISH, event, params)));
        return this;
    }

    @NonNull
    private String buildLogMessage(String event) {
        StringBuilder builder = new StringBuilder();
        Thread currentThread = Thread.currentThread();
        builder.append(currentThread.getName())
                .append(": ")
                .append("AuctionAgent");
        if (!TextUtils.isEmpty(ownerHash)) {
            builder.append('(')
                    .append(ownerHash)
                    .append(')');
        }
        builder.append(" - ")
                .append(adType)
                .append(" - ")
                .append(placement)
                .append(" - ")
                .append(event);
        return builder.toString();
    }

}
