/*
 * Builds a flat string map of app, device, network and privacy parameters that describes this
 * installation. collectParams layers three sources in order: entries registered through
 * addExtraInfo; app and device values computed once and cached for the process; and values
 * recomputed on every call, such as the ad identifier, free storage, locale, connection type,
 * screen metrics and stored consent data. Later layers overwrite earlier ones on equal keys,
 * except that device_width and device_height are filled only when no earlier layer supplied them.
 * Two separate monitors guard the shared static maps.
 */
package com.fyber.fairbid.http.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;

import com.fyber.FairBid;
import com.fyber.fairbid.internal.FrameworkInfo;
import com.fyber.fairbid.internal.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * This is a class that contains the static methods to collect device meta info
 */
public final class DeviceInfo {
    /**
     * Returns a new HashMap on each call, so callers may change it freely.
     */
    public static Map<String, String> collectParams(Context context) {
        final Map<String, String> params;
        // Copying a synchronized map iterates it, which needs the map's own monitor. putAll in
        // addExtraInfo takes that same monitor, so the copy never sees a half-applied update.
        synchronized (extraInfo) {
            params = new HashMap<>(extraInfo);
        }
        synchronized (lock) {
            // Filled on the first call and reused afterwards, so later changes to the app id or
            // framework name are not picked up. Because these values are added after the extras,
            // they win over extra entries with the same key.
            if (cachedInfo == null) {
                cachedInfo = new HashMap<>();

                cachedInfo.put("app_id", FairBid.config.appId);
                cachedInfo.put("app_name", Utils.getAppName(context));
                cachedInfo.put("app_version", Utils.getAppVersion(context));
                cachedInfo.put("bundle_id", Utils.getBundleId(context));
                cachedInfo.put("sdk_version", "2.7.0");

                cachedInfo.put("os_version", Build.VERSION.RELEASE);
                cachedInfo.put("device_meta_type", Utils.isTablet(context) ? "tablet" : "phone");
                cachedInfo.put("device_model", Build.MODEL);
                cachedInfo.put("device_type", Build.DEVICE);
                cachedInfo.put("platform", "android");
                cachedInfo.put("country_code", Utils.getCountryCode(context));

                if (FrameworkInfo.name != null) {
                    cachedInfo.put("sdk_framework", FrameworkInfo.name);
                }
            }

            params.putAll(cachedInfo);
        }

        final String advertisingId = Utils.getAdvertisingId(context);

        // When an advertising id exists and its use is not disabled, it also serves as device_id.
        // tracking_enabled is the inverse of the limit-ad-tracking flag, so a limited user sends
        // "0". Otherwise only a device id is sent.
        if (advertisingId != null && !Utils.isAdvertisingIdDisabled()) {
            params.put("device_id", advertisingId);
            params.put("advertising_id", Utils.getAdvertisingId(context));
            params.put("tracking_enabled", Utils.isLimitAdTrackingEnabled(context) ? "0" : "1");
        } else {
            params.put("device_id", Utils.getDeviceId(context));
        }
        try {
            final StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // The block size is widened to long before multiplying: 4,096-byte blocks times
            // 1,000,000 free blocks gives 4,096,000,000, which would overflow an int. Any failure
            // reports "0".
            params.put("device_free_bytes", Long.toString((long) statFs.getBlockSize() * statFs.getAvailableBlocks()));
        } catch (Exception ignored) {
            params.put("device_free_bytes", "0");
        }

        final Locale locale = Utils.getLocale(context);
        if (locale != null) {
            // Lower-casing with Locale.US keeps the result independent of the device locale, whose
            // rules, Turkish for example, could change how the letter i is cased.
            params.put("locale_country", locale.getCountry().toLowerCase(Locale.US));
            params.put("language", locale.getLanguage().toLowerCase(Locale.US));
        }

        final ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        String connectionType = null;
        if (networkInfo != null) {
            final int netType = networkInfo.getType();
            final int netSubtype = networkInfo.getSubtype();

            // connection_type stays null when there is no active network, for network types other
            // than wifi and mobile, and for mobile subtypes listed in neither switch. The null is
            // still put into the map.
            if (netType == ConnectivityManager.TYPE_WIFI) {
                connectionType = "wifi";
            } else if (netType == ConnectivityManager.TYPE_MOBILE) {
                switch (netSubtype) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        connectionType = "rtt";
                        break;
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        connectionType = "cdma";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        connectionType = "edge";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        connectionType = "evdo";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        connectionType = "evdo";
                        break;
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        connectionType = "gprs";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        connectionType = "hsdpa";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        connectionType = "hspa";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        connectionType = "hsupa";
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        connectionType = "umts";
                        break;
                }
                // The two switches cover disjoint subtypes, so at most one of them assigns a
                // value: LTE passes through the first unchanged and is set to "lte" here. EVDO_0
                // and EVDO_A both map to "evdo", while EVDO_B has its own value.
                switch (netSubtype) {
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        connectionType = "ehrpd";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        connectionType = "evdo_b";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        connectionType = "hspap";
                        break;
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        connectionType = "iden";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        connectionType = "lte";
                        break;
                }

            }
        }
        params.put("connection_type", connectionType);

        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final String pixelDensity = Float.toString(metrics.density);
        // Sent as the float scale factor from DisplayMetrics.density, for example "2.0".
        params.put("device_dpi", pixelDensity);

        // Width and height supplied through extras are kept, unlike every other key computed in
        // this method.
        if (!params.containsKey("device_width")) {
            params.put("device_width", String.valueOf(metrics.widthPixels));
        }

        if (!params.containsKey("device_height")) {
            params.put("device_height", String.valueOf(metrics.heightPixels));
        }

        // Orientation always comes from the live metrics, even when extras supplied width and
        // height. A square screen counts as portrait.
        params.put(
                "orientation",
                metrics.widthPixels > metrics.heightPixels
                        ? "landscape"
                        : "portrait"
        );

        final SharedPreferences sharedPreferences =
                context.getSharedPreferences("fairbid.privacy", Context.MODE_PRIVATE);

        // -1 marks a missing value, and any stored integer is sent as its decimal string.
        final int consent = sharedPreferences.getInt("gdpr_consent", -1);
        if (consent != -1) {
            String privacyConsentString = Integer.toString(consent);
            params.put("gdpr_privacy_consent", privacyConsentString);
        }

        final String gdprConsentString =
                sharedPreferences.getString("gdpr_consent_string", null);
        // Each stored string is sent only when present, and it is passed through unchanged.
        if (gdprConsentString != null) {
            params.put("gdpr_consent_string", gdprConsentString);
        }

        final String iabUsPrivacyString =
                sharedPreferences.getString("iab_us_privacy_string", null);
        if (iabUsPrivacyString != null) {
            params.put("iab_us_privacy_string", iabUsPrivacyString);
        }

        return params;
    }

    /**
     * Add extra info to be sent
     *
     * @param extraInfo the entries to add
     */
    public static void addExtraInfo(@NonNull Map<String, String> extraInfo) {
        // An empty map is ignored. Otherwise entries accumulate across calls, and a later value
        // replaces an earlier one for the same key.
        if (!extraInfo.isEmpty()) {
            DeviceInfo.extraInfo.putAll(extraInfo);
        }
    }

    /**
     * Guarded by lock, not by its own monitor, and shared by every caller in the process.
     */
    private static Map<String, String> cachedInfo;
    private static Map<String, String> extraInfo =
            Collections.synchronizedMap(new HashMap<String, String>());

    private static final Object lock = new Object();
}
