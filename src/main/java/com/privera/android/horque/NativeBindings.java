/*
 * Connects Java to native engine code. The static native declarations get their bodies from a
 * loaded native library, and the plain static methods expose device and environment values or
 * forward requests to HorqueActivity. Most getters just return public static fields that other
 * code fills in, so they yield 0, 0.0 or null until those are set. Calls that need the activity go
 * through HorqueActivity.GetActivity(), and deep links build up in a shared buffer that
 * GetDeepLinkString drains.
 */
package com.privera.android.horque;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.os.Build;
import android.view.Surface;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class NativeBindings {
    /**
     * Each native method has no Java body, and its implementation must be bound from a loaded
     * native library before the first call, otherwise the call throws UnsatisfiedLinkError.
     */
    public static native boolean IsConsumable(String productId);
    public static native void SetAssetManager(AssetManager assetManager);
    /**
     * Varargs: Java callers may pass any number of trailing arguments, and they reach the native
     * side as a single Object array.
     */
    public static native void SendNativeMessage(String what, Object... args);
    public static native void GoogleGameServicesPic(long reqID, String userID, String url, String type);
    public static native void GoogleGameServicesFriendsList(long reqID, String userID, String userDispName, String[] userIds,
                                                            String[] userDispNames, String[] userUrls);
    public static native void GoogleGameServicesSignedOut();
    public static native void GoogleGameServicesSignedIn(String userID, String userName);
    public static native boolean IsDevServer();
    public static native void PostNativeResult(Object result);
    public static native void OnCreate(Activity context);
    public static native void OnResume();
    public static native void OnPause();
    public static native void OnStart();
    public static native void OnStop();
    public static native void OnRestart();
    public static native void OnDestroy();
    public static native void OnSurfaceChanged(Surface surface, int width, int height);
    public static native String At(int pos);

    public static native boolean HTTPPostData(long RequestId, byte[] data, int len);
    public static native void HTTPPostComplete(long RequestId, boolean bStatus, int statusCode);

    /**
     * Returns the user-visible Android release string, not the numeric API level.
     */
    public static String GetOS() { return Build.VERSION.RELEASE; }
    public static String GetDeviceType() {
        return Build.MODEL;
    }
    /**
     * This and the other String getters return null until their field has been assigned elsewhere.
     */
    public static String GetDeviceId() { return deviceId; }
    /**
     * Boxed return types here and below wrap primitive fields, so an unset field reads as 0 or
     * 0.0f rather than null.
     */
    public static Integer GetDisplayWidth() {
        return displayWidth;
    }
    public static Integer GetDisplayHeight() {
        return displayHeight;
    }
    public static Float GetDpiWidth() {
        return dpiWidth;
    }
    public static Float GetDpiHeight() {
        return dpiHeight;
    }
    public static String GetDeviceMAC() {
        return deviceMAC;
    }
    public static String GetDeviceSerial() { return deviceSerial; }
    public static String GetAndroidID() {
        return androidID;
    }
    public static String GetInstallerPackageName() {
        return installerPackageName;
    }
    public static String GetIMEI() { return imei; }
    public static String GetInternalDir() { return internalDir; }
    public static String GetExternalDir(){ return externalDir; }
    public static String GetExternalCacheDir(){ return externalCacheDir; }
    public static String GetLanguage(){ return language; }
    public static String GetAppVersion(){ return appVersion; }
    public static String GetUserName() { return userName; }
    public static String GetFcmRegId() { return fcmRegId; }
    public static String GetDeepLinkString() {
        // Locks the buffer itself so the copy and the clear act as one step. StringBuffer.delete
        // clamps an end index past the length to the length, so length()+1 still empties the whole
        // buffer. With no pending link the result is "".
        synchronized (deepLinkString) {
            String ret = deepLinkString.toString();
            deepLinkString.delete(0, deepLinkString.length()+1);
            return ret;
        }
    }

    /**
     * Public and written by other code; nothing in this class assigns these beyond their defaults.
     */
    public static int displayWidth;
    public static int displayHeight;
    public static float dpiWidth;
    public static float dpiHeight;
    public static String deviceId;
    public static String androidID;
    public static String installerPackageName;
    public static String externalDir;
    public static String externalCacheDir;
    public static String internalDir;
    public static String deviceMAC;
    public static String deviceSerial;
    public static String imei;
    public static String language;
    public static String appVersion;
    public static String userName;
    /**
     * StringBuffer is synchronized, so appends do not interleave mid-call; the read-and-clear above
     * holds its lock throughout, so no link appended in between is lost.
     */
    public static StringBuffer deepLinkString = new StringBuffer();
    /**
     * Stays null until some other code stores a registration id.
     */
    public static String fcmRegId = null;

    /**
     * AtomicBoolean, so a value set on one thread is visible to other threads without extra
     * locking.
     */
    public static AtomicBoolean shouldPurge = new AtomicBoolean(false);

    /**
     * Forwards to HorqueActivity.SendMessage with a fixed 0L as its second argument and passes the
     * array through unchanged.
     */
    public static void SendJavaMessage(String what, Object[] args){
        HorqueActivity.SendMessage(what,0L,args);
    }

    /**
     * Pure pass-through: every argument goes unchanged to HorqueActivity.HTTPSendJSONRequest,
     * which does the actual work.
     */
    public static void HTTPSendJSONRequest(long request, final String url, final String params, final String method,
                                    final byte[] postData, final Integer[] postDataBoundaries, final String[] postDataFileNames, String[] headerParams) {
        HorqueActivity.HTTPSendJSONRequest(request, url, params, method, postData, postDataBoundaries, postDataFileNames, headerParams);
    }

    /**
     * This query and the next four return false or 0L when GetActivity yields null, so a missing
     * activity reads as a neutral value instead of failing.
     */
    public static Boolean IsAvailableMemoryLow() {
        HorqueActivity horqueActivity = HorqueActivity.GetActivity();
        return horqueActivity != null ? horqueActivity.IsAvailableMemoryLow() : false;
    }

    public static Boolean IsTablet(){
        HorqueActivity horqueActivity = HorqueActivity.GetActivity();
        return horqueActivity != null ? horqueActivity.IsTablet() : false;
    }

    public static Long GetAvailableMemory(){
        HorqueActivity horqueActivity = HorqueActivity.GetActivity();
        return horqueActivity != null ? horqueActivity.GetAvailableMemory() : 0L;
    }

    public static Long GetAllocatedMemory(){
        HorqueActivity horqueActivity = HorqueActivity.GetActivity();
        return horqueActivity != null ? horqueActivity.GetAllocatedMemory() : 0L;
    }

    public static Boolean IsInstantApp(){
        HorqueActivity horqueActivity = HorqueActivity.GetActivity();
        return horqueActivity != null ? horqueActivity.IsInstantApp() : false;
    }

    /**
     * Synchronized on the class, so concurrent calls run one at a time. Passing true asks for the
     * daylight-saving short name, so a zone with DST reports that abbreviation even outside the
     * summer months. The empty string is returned only if getDefault yields null.
     */
    public synchronized static String GetTimeZoneAbbreviation(){
        TimeZone tz = TimeZone.getDefault();
        return tz != null ? tz.getDisplayName(true, TimeZone.SHORT) : "";
    }

    public static void FlushMessageHandler() {
        HorqueActivity.FlushMessageHandler();
    }

    /**
     * True when audio is routed over either Bluetooth A2DP or Bluetooth SCO. Unlike the queries
     * above, this needs GetActivity to return an activity.
     */
    public static Boolean ShouldChangeAudioOutputMode(){
        AudioManager audioManager = (AudioManager)HorqueActivity.GetActivity().getSystemService(Context.AUDIO_SERVICE);
        Boolean btA2Dp = audioManager.isBluetoothA2dpOn();
        Boolean btSCO = audioManager.isBluetoothScoOn();

        return btA2Dp || btSCO;
    }

    /**
     * A single generator created at class load and reused for every call.
     */
    private static SecureRandom sRandom = new SecureRandom();

    public static Integer GetSecureRandom(){
        // The field is private and is assigned only here and at its declaration, so this recreates
        // the generator only if it was never built.
        if(sRandom == null) {
            sRandom = new SecureRandom();
        }
        // Uniform over the full 32-bit int range, negative values included.
        return sRandom.nextInt();
    }

    /**
     * Hashes the UTF-8 bytes of str into a 16-byte MD5 digest and returns it as 32 lowercase hex
     * characters. It returns "" only when the MD5 algorithm is unavailable.
     */
    public static String GetMD5(String str) {
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(str.getBytes(StandardCharsets.UTF_8));

            // Padded to 32 hex digits, since BigInteger drops leading zeros.
            return String.format("%032x", new BigInteger(1, m.digest()));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * A random (type 4) UUID in its 36-character hyphenated text form.
     */
    public static String GetUUID() {
        return UUID.randomUUID().toString();
    }
}
