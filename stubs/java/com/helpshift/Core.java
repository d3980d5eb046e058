package com.helpshift;

import android.app.Application;

import com.helpshift.exceptions.InstallException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Helpshift SDK's core: the support service is not rebuilt and nothing goes to
 * the network. {@link #init} keeps the provider it is given; {@link #install} keeps the
 * application, credentials and config, and refuses a null or empty api key, domain or app id with
 * an InstallException (then nothing is kept). A test reads them through {@link #getProvider},
 * {@link #getApplication}, {@link #getApiKey}, {@link #getDomain}, {@link #getAppId},
 * {@link #getInstallConfig} and {@link #isInstalled}.
 */
public final class Core {
    private static Object provider;
    private static Application application;
    private static String apiKey;
    private static String domain;
    private static String appId;
    private static Map<String, Object> installConfig;

    private Core() {}

    public static synchronized void init(Object provider) {
        Core.provider = provider;
    }

    public static synchronized void install(Application application, String apiKey, String domain, String appId,
            Map<String, Object> config) throws InstallException {
        if (isEmpty(apiKey) || isEmpty(domain) || isEmpty(appId)) {
            throw new InstallException("api key, domain and app id must not be empty");
        }
        Core.application = application;
        Core.apiKey = apiKey;
        Core.domain = domain;
        Core.appId = appId;
        Core.installConfig = Collections.unmodifiableMap(
                config != null ? new HashMap<>(config) : new HashMap<String, Object>());
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static synchronized Object getProvider() {
        return provider;
    }

    public static synchronized Application getApplication() {
        return application;
    }

    public static synchronized String getApiKey() {
        return apiKey;
    }

    public static synchronized String getDomain() {
        return domain;
    }

    public static synchronized String getAppId() {
        return appId;
    }

    public static synchronized Map<String, Object> getInstallConfig() {
        return installConfig;
    }

    public static synchronized boolean isInstalled() {
        return apiKey != null;
    }
}
