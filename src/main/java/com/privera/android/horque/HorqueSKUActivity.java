/*
 * Bridges a native game layer to Google Play in-app billing, Google game services, runtime
 * permissions, the advertising ID and the Firebase token. The billing helper is built in onCreate
 * and rechecked after each resume. Requests from the native side arrive as bundles in
 * SKUMessageHandler, and answers go back through NativeBindings. The product, purchase and consume
 * listeners share mIabHelper, mIabIsSetup, mPurchaseUUID, mPurchaseSKU and mPurchasesToConsume
 * with that handler. Each listener does nothing once the helper has been disposed or is no longer
 * set up.
 */
package com.privera.android.horque;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.example.games.basegameutils.BaseGameActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.privera.android.horque.iab.IabHelper;
import com.privera.android.horque.iab.IabResult;
import com.privera.android.horque.iab.Inventory;
import com.privera.android.horque.iab.Purchase;
import com.privera.android.horque.iab.SkuDetails;
import com.privera.android.horque.thirdparty.AndroidGoogleGameServices;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class HorqueSKUActivity extends BaseGameActivity {

    private GoogleApiClient mGoogleApiClient;

    /**
     * Set just before startSetup and cleared in its callback; while it is true, SetupIabHelper
     * returns at once, so only one setup runs at a time.
     */
    private boolean mAwaitingIabSetup = false;
    /**
     * True when SetupIabHelper had to drop a helper that never finished setup; the next successful
     * setup then reports that billing was restored from a bad state.
     */
    private boolean mIabBadState = false;
    private boolean mIabIsSetup = false;
    /**
     * Response code of the last failed setup, used to report a repeated identical failure only
     * once; reset to 0 when setup succeeds.
     */
    private int mIabInitError = 0;
    private IabHelper mIabHelper = null;
    /**
     * Developer payload of the most recent purchase request; cancel messages carry it and
     * verifyDeveloperPayload compares returned purchases against it.
     */
    private String mPurchaseUUID = "";
    /**
     * Consumable purchases that were confirmed but not yet consumed, looked up by SKU; filled by
     * the inventory and purchase listeners and emptied by mConsumeFinishedListener.
     */
    private Inventory mPurchasesToConsume = new Inventory();
    /**
     * Written by the background thread in QueryAdvertisingId and read by callers on other threads;
     * an empty value means no lookup has succeeded yet.
     */
    private volatile String mAdvertisingId = "";
    /**
     * Starts true, so callers treat tracking as limited until a lookup succeeds.
     */
    private volatile boolean mLimitAdTracking = true;
    private Bundle mActivityUserData = null;

    /**
     * SKU of the latest purchase request, read later in the already-owned branch of
     * mPurchaseFinishedListener to find the purchase to consume.
     */
    private volatile String mPurchaseSKU = "";

    private AndroidGoogleGameServices mGoogleGameServices = new AndroidGoogleGameServices();

    abstract class TokenCallback implements Runnable {
        public String token;
        public Intent intent;
        public boolean requestAccess;
    }

    /**
     * The constructor stores the callback handle, user data and token, and leaves success at its
     * default of false.
     */
    abstract class GmsAuthTokenCallback implements Runnable {
        public long callbackFunc;
        public String userData;
        public String token;
        public boolean success;

        GmsAuthTokenCallback(long callbackFunc, String userData, String token) {
            this.callbackFunc = callbackFunc;
            this.userData = userData;
            this.token = token;
        }
    }

    /**
     * GGS_HAS_PERMISSION indexes values() with an int from the native side, so the order of these
     * constants is part of that protocol (ACCOUNTS is 0, COURSE_LOCATION is 1).
     */
    public enum HORQUE_PERMISSION_TYPE {
        ACCOUNTS,
        COURSE_LOCATION
    };

    /**
     * Request codes checked in onRequestPermissionsResult; both codes get the same per-permission
     * handling.
     */
    private final int PERMISSION_RESPONSE_STARTUP = 200;
    private final int PERMISSION_RESPONSE_GET_ACCOUNTS = 201;

    /**
     * Runs at the end of every permission result while it is non-null, whatever the request code
     * or grant outcome.
     */
    private TokenCallback lastTokenCallback = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Billing setup starts before game services are created, so the helper exists as early as
        // possible in the activity's life.
        super.onCreate(savedInstanceState);

        SetupIabHelper();
        mGoogleGameServices.OnCreate(this);
    }

    /**
     * Clears fcmRegId before the asynchronous token request, so the native side reads an empty id
     * until onSuccess stores the new token.
     */
    protected void StaticInit() {
        if (HorqueGameSwitches.HORQUE_GCM == 1) {
            NativeBindings.fcmRegId = "";
            initFcmRegId();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (HorqueGameSwitches.HORQUE_GOOGLE_BILLING == 1) {
            // Asks for the billing helper to be checked after a delay of 1000; the
            // VERIFY_GOOGLE_IABHELPER branch rebuilds the helper only if it is missing, not set up
            // or invalid.
            PostMessage("VERIFY_GOOGLE_IABHELPER", 1000);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing and nulling the helper makes any listener that fires later fail its mIabHelper
        // != null check and skip its work.
        if (mIabHelper != null) {
            mIabHelper.dispose();
            mIabHelper = null;
        }

        mGoogleGameServices.OnDestroy();
    }

    /**
     * Billing gets the first chance at the result, but only when its helper is fully set up and
     * valid. Anything billing did not handle goes to game services. The return value reports only
     * whether billing handled the result.
     */
    public boolean onSKUActivityResult(int requestCode, int resultCode, Intent data)
    {
        boolean handled = false;

        if (mIabHelper != null && mIabIsSetup && mIabHelper.isValid() == true)
            handled = mIabHelper.handleActivityResult(requestCode, resultCode, data);
        if (!handled)
            mGoogleGameServices.onActivityResult(requestCode, resultCode, data);

        return handled;
    }

    /**
     * Does not block: on the first call the lookup starts on a new thread and "" is returned. A
     * call after that thread succeeds returns the stored ID. Each call made while the value is
     * still empty starts another lookup.
     */
    protected String GetAdvertisingId() {
        if (mAdvertisingId.isEmpty())
            QueryAdvertisingId();

        return mAdvertisingId;
    }

    /**
     * Like GetAdvertisingId, returns the default true until a background lookup has stored the
     * real flag.
     */
    protected Boolean IsAdTrackingLimited() {
        if (mAdvertisingId.isEmpty())
            QueryAdvertisingId();

        return mLimitAdTracking;
    }

    /**
     * getAdvertisingIdInfo blocks and must not run on the main thread, so it runs on a new plain
     * thread. Any exception is swallowed, which leaves both fields at their previous values.
     */
    protected void QueryAdvertisingId() {
        Runnable adRetrievalRunnable = new Runnable() {

            @Override
            public void run() {
                AdvertisingIdClient.Info adInfo = null;
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(HorqueSKUActivity.this);
                } catch (Exception e) { /* */ }
                if (adInfo != null) {
                    // We got info so take the data.
                    mAdvertisingId = adInfo.getId();
                    mLimitAdTracking = adInfo.isLimitAdTrackingEnabled();
                }
            }
        };

        Thread adRetrievalThread = new Thread(adRetrievalRunnable);
        adRetrievalThread.start();
    }

    @Override
    public void onSignInSucceeded() {
        // Passes the signed-in player's id and name to the native side.
        NativeBindings.GoogleGameServicesSignedIn(gmsGetPlayerId(), gmsGetPlayerName());
    }

    @Override
    public void onSignInFailed() {
    }

    @Override
    public void onSignOutCompleted() {
        NativeBindings.GoogleGameServicesSignedOut();
    }

    /**
     * The bundle's "what" string picks the action; arguments arrive as arg0, arg1, and so on. A
     * false return means the message was not recognized.
     */
    protected class SKUMessageHandler extends Handler {
        protected boolean SKUProcessBundle(Bundle bundle) {
            boolean handled = false;
            String what = bundle.getString("what");

            if (what == null)
                return handled;

            if (what.equals("VERIFY_GOOGLE_IABHELPER")) {
                handled = true;

                // Nothing is rebuilt while paused, or while a set-up, valid helper exists;
                // SetupIabHelper itself also returns early if a setup is already in progress.
                if (!IsPaused() && (mIabHelper == null || mIabIsSetup != true || mIabHelper.isValid() != true)) {
                    SetupIabHelper();
                }
            } else if (what.equals("COMMERCE_CHECK_AVAILABLE")) {
                handled = true;

                // Availability means only that the helper exists and is valid; it does not wait
                // for mIabIsSetup.
                NativeBindings.SendNativeMessage("COMMERCE_CHECK_AVAILABLE_COMPLETED", mIabHelper != null && mIabHelper.isValid());
            } else if (what.equals("COMMERCE_PRODUCT_INFO_REQUEST")) {
                handled = true;

                if (mIabHelper == null || mIabIsSetup != true || mIabHelper.isValid() != true) {
                    // Besides reporting the error, schedules a recheck, so the helper can be
                    // rebuilt before the native side asks again.
                    PostMessage("VERIFY_GOOGLE_IABHELPER", 1000);
                    Complain("Horque-IabHelper", "In-app billing inteface in bad state.", true, false);

                    NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "product_request_bad_state");
                } else if (mIabHelper.isBusy() != true) {
                    // arg0 holds the count and arg1 through argN hold the SKUs; missing entries
                    // are skipped. For example, arg0=2 with arg1="a" and arg2="b" yields
                    // ["a","b"].
                    int skuCount = bundle.getInt("arg0");
                    List<String> items = new ArrayList<String>(skuCount);
                    for (int index = 1; index <= skuCount; ++index) {
                        String item = bundle.getString("arg" + index);
                        if (item != null)
                            items.add(item);
                    }

                    // The result goes to mProductInfoInventoryListener, which handles owned
                    // purchases and product details together.
                    mIabHelper.queryInventoryAsync(true, items, mProductInfoInventoryListener);
                } else {
                    Complain("Horque-IabHelper", "In-app billing already executing async operation.", true, false);
                }
            } else if (what.equals("COMMERCE_PURCHASE")) {
                handled = true;

                String sku = bundle.getString("arg0");
                mPurchaseSKU = sku;
                // The payload id is created and posted to the native side before any state check,
                // so every later CANCELED or COMPLETED message for this request can be matched to
                // it.
                String developerPayloadUUID = NativeBindings.GetUUID();
                mPurchaseUUID = developerPayloadUUID;
                NativeBindings.PostNativeResult(developerPayloadUUID);

                if (mIabHelper == null || mIabIsSetup != true || mIabHelper.isValid() != true) {
                    NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "purchase_bad_state");

                    Complain("Horque-IabHelper", "In-app billing inteface in bad state.", true, false);

                    NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_CANCELED", developerPayloadUUID, true, false);
                } else if (mIabHelper.isServiceConnected() != true) {
                    NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "purchase_service_not_connected");

                    Complain("Horque-IabHelper", "In-app billing service not connected.", true, false);

                    NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_CANCELED", developerPayloadUUID, true, false);
                } else if (mIabHelper.isBusy() != true) {
                    // 10001 is the request code for the purchase flow; its activity result returns
                    // through onSKUActivityResult, and the outcome reaches
                    // mPurchaseFinishedListener.
                    mIabHelper.launchPurchaseFlow(HorqueSKUActivity.this,
                                                  sku,
                                                  10001,
                                                  mPurchaseFinishedListener,
                                                  developerPayloadUUID);
                } else {
                    Complain("Horque-IabHelper", "In-app billing already executing async operation.", true, false);

                    NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_CANCELED", developerPayloadUUID, true, true);
                }
            } else if (what.equals("COMMERCE_CONSUME_PURCHASE")){
                handled = true;

                String sku = bundle.getString("arg0");

                if (mIabHelper == null || mIabIsSetup != true || mIabHelper.isValid() != true) {
                    NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "consume_bad_state");
                    Complain("Horque-IabHelper", "In-app billing inteface in bad state.", true, false);
                } else if (mIabHelper.isServiceConnected() != true) {
                    NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "consume_service_not_connected");
                    Complain("Horque-IabHelper", "In-app billing service not connected.", true, false);
                } else if (mIabHelper.isBusy() != true) {
                    // Get the purchase detail.
                    Purchase purchase = mPurchasesToConsume.getPurchase(sku);
                    if (purchase != null)
                        mIabHelper.consumeAsync(purchase, mConsumeFinishedListener);
                    else {
                        NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "purchase_not_in_mPurchasesToConsume");
                        Complain("Horque-IabHelper", "In-app billing purchase not in consume map.", true, false);
                    }
                } else {
                    Complain("Horque-IabHelper", "In-app billing already executing async operation.", true, false);
                }
            } else if (what.equals("GGS_HAS_PERMISSION")) {
                handled = true;

                // arg0 must be a valid ordinal of HORQUE_PERMISSION_TYPE; values()[...] throws
                // ArrayIndexOutOfBoundsException for any other value.
                int permissionArg = bundle.getInt("arg0");

                NativeBindings.PostNativeResult(HasPermission(HORQUE_PERMISSION_TYPE.values()[permissionArg]));
            } else if (what.equals("GOTO_SETTINGS")) {
                handled = true;

                GotoSettings();
            } else if (what.equals("PERMISSION_REQUEST_IS_VISIBLE_AND_REPEATING")) {
                handled = true;

                // Always checks GET_ACCOUNTS, whatever arguments the message carries.
                NativeBindings.PostNativeResult(RequestIsVisibleAndRepeating(Manifest.permission.GET_ACCOUNTS));
            }

            return handled;
        }

        public void PostMessage(String what, long delay, Object... extras) {
        }
    }

    public boolean HasPermission(String permission) {
        return false;
    }

    /**
     * Maps each enum constant to its platform permission string for the String overload of
     * HasPermission.
     */
    private String GetPermissionName(HORQUE_PERMISSION_TYPE permission) {
        String permissionName = "";

        switch (permission) {
            case ACCOUNTS:
                permissionName = Manifest.permission.GET_ACCOUNTS;
                break;

            case COURSE_LOCATION:
                permissionName = Manifest.permission.ACCESS_COARSE_LOCATION;
                break;
        }

        return permissionName;
    }

    public boolean HasPermission(HORQUE_PERMISSION_TYPE permission) {
        return HasPermission(GetPermissionName(permission));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty permissions array skips the per-permission handling but still runs
        // lastTokenCallback below.
        if (permissions.length > 0) {
            switch (requestCode) {
                case PERMISSION_RESPONSE_STARTUP:
                    // FALLTHROUGH

                case PERMISSION_RESPONSE_GET_ACCOUNTS:
                    // grantResults is read in parallel with permissions, so index i of each refers
                    // to the same permission.
                    for (int permissionNum = 0; permissionNum < permissions.length; ++permissionNum) {
                        String permission = permissions[permissionNum];
                        if (grantResults[permissionNum] == PackageManager.PERMISSION_GRANTED) {
                            LogKeyValue((permission + "_permission"), "granted");

                            // Granting READ_PHONE_STATE recomputes deviceId and imei in
                            // NativeBindings from this activity.
                            if (permission.equals(Manifest.permission.READ_PHONE_STATE)) {
                                NativeBindings.deviceId = BuildDeviceId();
                                NativeBindings.imei = GetIMEI();
                            }
                        } else {
                            LogError(1, "Horque", "User Denied permission: " + permission);

                            LogKeyValue((permission + "_permission"), "denied");

                            // One PERMISSION_REJECTED message is sent for each denied permission,
                            // so a single result can produce several.
                            NativeBindings.SendNativeMessage("PERMISSION_REJECTED");
                        }
                    }

                    break;

                default:
                    Log.e("Horque", "ERROR: Uncaught permission callback response code!");
                    break;
            }
        }

        if (lastTokenCallback != null)
            lastTokenCallback.run();
    }

    public void RequestPermissions(String permissions[], int requestCode) {

    }

    private void GotoSettings() {
        // Opens this app's details page in system settings, identified by the package name, and
        // starts it for a result.
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", this.getPackageName(), null));
        startActivityForResult(intent, 666);
    }

    private boolean RequestIsVisibleAndRepeating(String permission) {
        boolean result = false;

        // Before API 23 there is no runtime rationale check, so the method returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = shouldShowRequestPermissionRationale(permission);
        }

        return result;
    }

    public boolean IsNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null, otherwise check if we are connected
        return (activeNetwork != null) && activeNetwork.isConnected();
    }

    public boolean IsPaused() {
        return false;
    }

    public void LogKeyValue(String key, String value) { }
    public void LogError(int priority, String tag, String msg) { }
    public String BuildDeviceId() {
        return "";
    }
    public String GetIMEI() {
        return "";
    }
    public void Complain(String tag, String message, boolean showToast, boolean showNativeSettings) { }
    protected void PostMessage(String what, long delay, Object ...extras) { }
    public void RegisterForMRBMessages(MRBInterface receiver) {}
    public void UnregisterForMRBMessages(MRBInterface receiver) {}

    /**
     * The listener is registered against this activity, so the Tasks API drops it when the
     * activity stops. On failure, fcmRegId stays as StaticInit left it.
     */
    private void initFcmRegId() {
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String newToken = instanceIdResult.getToken();
                NativeBindings.fcmRegId = newToken;
                Log.d("Horque", "<<< FIREBASE >>> TOKEN: " + newToken);
            }
        });
    }

    /**
     * Worked cases: while a setup is pending, the call returns at once; a helper that is set up is
     * kept; a helper that never finished setup is disposed, mIabBadState becomes true, and a new
     * helper is created and set up.
     */
    protected void SetupIabHelper() {
        if (mAwaitingIabSetup)
            return;

        // Reset on every call, so the flag stays true only when this call dropped a stale helper.
        mIabBadState = false;
        if (mIabHelper != null) {
            if (mIabIsSetup == true)
                return;
            mIabHelper.dispose();
            mIabHelper = null;
            mIabBadState = true;
            mIabIsSetup = false;
        }

        Log.d("Horque-Activity", "Creating IAB helper.");

        mAwaitingIabSetup = true;
        // The billing public key comes from HorqueGameSwitches and is handed to the helper's
        // constructor.
        String base64EncodedPublicKey = HorqueGameSwitches.HORQUE_GOOGLE_BILLING_KEY;
        mIabHelper = new IabHelper(this, base64EncodedPublicKey);

        Log.d("Horque-Activity", "Starting setup.");
        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d("Horque-Activity", "Setup finished.");

                // Cleared before the result is checked, so a later SetupIabHelper can retry even
                // after a failure.
                mAwaitingIabSetup = false;

                if (result.isSuccess() != true) {
                    // A failure with code X is reported once; more failures with X stay silent
                    // until a different code or a success changes mIabInitError.
                    if (mIabInitError != result.getResponse()) {
                        NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "billing_initialization_error", "code", ""+new Integer(result.mResponseCode).toString());
                        Complain("Horque-IabHelper", "In-app billing initialization error: " + result, true, false);
                        mIabInitError = result.getResponse();
                    }
                    // After a failure the helper is dropped, so the next VERIFY_GOOGLE_IABHELPER
                    // message creates a fresh one.
                    mIabHelper.dispose();
                    mIabHelper = null;
                    mIabIsSetup = false;
                } else {
                    if (mIabBadState) {
                        NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "init_bad_state");
                        Complain("Horque-IabHelper", "In-app billing inteface restored from bad state.", true, false);
                    }
                    mIabInitError = 0;
                    mIabIsSetup = true;
                }
            }
        });
    }

    //
    // Purchase and Consumption listeners
    //

    // Called when the inventory request was completed.
    IabHelper.QueryInventoryFinishedListener mProductInfoInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Results that arrive after the helper was disposed or replaced by an unfinished one
            // are ignored.
            if (mIabHelper != null && mIabIsSetup == true && mIabHelper.isValid() == true) {
                if (result.isFailure()) {
                    // Query failures are reported only while a network connection is available, so
                    // offline failures stay silent.
                    if (IsNetworkAvailable()) {
                        Complain("Horque-IabHelper", "In-app billing inventory query error: " + result, true, false);
                        NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "inventory_query_error", "code", "" + new Integer(result.mResponseCode).toString());
                    }
                } else {
                    // check for purchases that we might have missed completion for.
                    Iterator<String> it = inventory.getAllOwnedSkus().iterator();
                    while (it.hasNext()) {
                        String key = it.next();

                        if (inventory.hasPurchase(key) == false) {
                            Complain("Horque-IabHelper", "SKU: " + key + " with no purchase data to recover!", true, false);
                            NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "no_purchase_recover_data");
                        } else {
                            Purchase purchase = inventory.getPurchase(key);
                            Log.d("Horque-IabHelper", "Owned SKUs: " + key);
                            if (NativeBindings.IsConsumable(key)) {
                                Log.d("Horque-IabHelper", "Owned SKUs to consume: " + key);
                                mPurchasesToConsume.addPurchase(purchase);
                                NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_COMPLETED", purchase.getSku(), purchase.getDeveloperPayload(), purchase.getOriginalJson(), purchase.getSignature());
                                NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "fixup_unconsumed_iap");
                            }
                        }
                    }


                    // Send off the product info.
                    List<String> responseParams = new ArrayList<String>();

                    // Flattened into pairs, so two products yield four strings: [sku1, price1,
                    // sku2, price2].
                    Collection<SkuDetails> products = inventory.mSkuMap.values();
                    for (SkuDetails skuInfo : products) {
                        responseParams.add(skuInfo.getSku()); // product sku id, eg. com.example.productid1
                        responseParams.add(skuInfo.getPrice()); // product price (localized), eg. €2.99 or $2.99
                    }

                    NativeBindings.SendNativeMessage("COMMERCE_PRODUCT_INFO_REQUEST_COMPLETED", responseParams.toArray(new String[responseParams.size()]));
                }
            }
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // Checks run in order: user cancellation, other failures, payload mismatch, then
            // success.
            if (mIabHelper != null && mIabIsSetup == true && mIabHelper.isValid() == true) {
                // if we were disposed of in the meantime, quit.

                // Was it a user cancellation (-1005).
                if (result.getResponse() == -1005) {
                    String description = IabHelper.getResponseDesc(result.mResponseCode);

                    NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_CANCELED", mPurchaseUUID, false, false);
                    NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "purchasing_cancelled", "response", description);
                    return;
                } else if (result.isFailure()) {

                    // Handle already owned (response code 7)...
                    if (result.mResponseCode == 7) {
                        // The already-owned purchase can be consumed only if an earlier inventory
                        // query or purchase put this SKU into mPurchasesToConsume.
                        Purchase foundPurchase = mPurchasesToConsume.getPurchase(mPurchaseSKU);
                        if (foundPurchase != null) {
                            mIabHelper.consumeAsync(foundPurchase, new IabHelper.OnConsumeFinishedListener() {
                                public void onConsumeFinished(Purchase purchase, IabResult result) {
                                    Log.d("TAG", "Result: " + result);
                                    if (purchase != null) {
                                        // Sends the original request's SKU and payload id, then
                                        // every field of the consumed purchase.
                                        NativeBindings.SendNativeMessage("COMMERCE_ITEM_ALREADY_OWNED_ERROR", mPurchaseSKU, mPurchaseUUID, purchase.getItemType(), purchase.getOrderId(), purchase.getPackageName(), purchase.getPurchaseTime(), purchase.getPurchaseState(), purchase.getDeveloperPayload(), purchase.getToken(), purchase.getOriginalJson(), purchase.getSignature(), purchase.isAutoRenewing());
                                    }
                                }
                            });
                        }
                    }

                    // Reached after the already-owned branch too, so that case also ends in a
                    // purchasing error and a CANCELED message.
                    Complain("Horque-IabHelper", "In-app billing purchasing error: " + result, true, false);
                    NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_CANCELED", mPurchaseUUID, true, false);
                    NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "billing_purchasing_error", "code", "" + new Integer(result.mResponseCode).toString());
                    return;
                } else if (verifyDeveloperPayload(purchase) == false) {
                    Complain("Horque-IabHelper", "In-app billing purchasing error: verification failed.", true, false);
                    // This CANCELED message carries the payload returned with the purchase, not
                    // mPurchaseUUID.
                    NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_CANCELED", purchase.getDeveloperPayload(), true, false);
                    NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "payload_verification_failed");
                    return;
                }

                // Only consumables wait for a later COMMERCE_CONSUME_PURCHASE; COMPLETED is sent
                // for every verified purchase.
                if (NativeBindings.IsConsumable(purchase.getSku())) {
                    mPurchasesToConsume.addPurchase(purchase);
                }
                NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_COMPLETED", purchase.getSku(), purchase.getDeveloperPayload(), purchase.getOriginalJson(), purchase.getSignature());
            }
        }
    };

    // Callback for when a consumption is finished
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (mIabHelper != null && mIabIsSetup == true && mIabHelper.isValid() == true) {

                // Drop the purchase from the pending-consume map.
                if (mPurchasesToConsume != null)
                    mPurchasesToConsume.erasePurchase(purchase.getSku());

                // Report on the success or failure of the consumption.
                if (result.isSuccess()) {
                    Log.d("Horque-IabHelper", "Consumption successful.");
                } else {
                    NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "billing_consuming_error", "code", "" + new Integer(result.mResponseCode).toString());
                    Complain("Horque-IabHelper", "In-app billing consuming error: " + result, true, false);
                }
                Log.d("Horque-IabHelper", "End consumption flow.");
            }
        }
    };

    /**
     * Returns true only when the purchase payload equals mPurchaseUUID, the id from the latest
     * COMMERCE_PURCHASE. A null purchase or a null payload gives false.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        if (p == null)
            return false;

        String payload = p.getDeveloperPayload();


        return mPurchaseUUID.equals(payload);
    }
}
