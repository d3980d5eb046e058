/*
 * Wraps the billing service's binder calls in state shared by every public method: mService and
 * mSetupDone are set only once the bound service confirms inapp support, mDisposed blocks new
 * calls and silences pending callbacks, and mAsyncInProgress, changed only in synchronized
 * methods, admits one operation at a time. Queries and consumes copy the service and package name
 * on the calling thread, make their binder calls on a fresh thread and post the outcome to the
 * main looper, where the busy flag is cleared before the listener runs. A purchase stays busy
 * until handleActivityResult sees its request code.
 */
package com.privera.android.horque.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Client of Google Play's In-app Billing v3 service for one-time ("inapp") products.
 *
 * startSetup binds the service and checks billing support; then inventory queries and consumes run
 * on a background thread and report on the main looper, and a purchase launches Google Play's buy
 * screen, whose result comes back through handleActivityResult. One async operation at a time; after
 * dispose no listener is called.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    /**
     * Service codes compared against here; code 3 is also reported by this helper when no billing
     * service can be found or bound.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * Helper codes, all at or below -1000, which keeps them apart from the service's non-negative
     * codes in getResponseDesc.
     */
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    static final int IABHELPER_USER_CANCELLED = -1005;
    static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    static final int IABHELPER_MISSING_TOKEN = -1007;
    static final int IABHELPER_UNKNOWN_ERROR = -1008;
    static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    /**
     * Billing API version passed to every service call.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final int SKU_DETAILS_BATCH = 20;

    /**
     * Pinning the bind intent to this package limits the search to Google Play's own billing
     * service.
     */
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String VENDING_PACKAGE = "com.android.vending";

    /**
     * Bundle keys used in requests to and replies from the billing service.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    /**
     * Setup, inventory and consume listeners are called on the main looper; the purchase listener
     * runs on whichever thread called launchPurchaseFlow or handleActivityResult.
     */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * Unlike the other listeners, this one receives the purchase before the result.
     */
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** A failed billing call, carrying the result to report. */
    private static class IabException extends Exception {
        /**
         * Result handed to the listener when an async path catches this exception.
         */
        final IabResult mResult;

        IabException(int response, String message) {
            super(message);
            mResult = new IabResult(response, message);
        }
    }

    private Context mContext;
    /**
     * Never null (a null key becomes empty) and read by verifyPurchase for each purchase; an empty
     * key makes every verification fail.
     */
    private final String mSignatureBase64;
    /**
     * Handler on the main looper, so posted results reach listeners on the UI thread whichever
     * thread posted them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Volatile so a write on one thread is seen by reads on another without locking.
     */
    private volatile boolean mSetupDone = false;
    private volatile boolean mDisposed = false;
    private volatile boolean mAsyncInProgress = false;
    /**
     * Name of the running async operation, used only in flagStartAsync's error message.
     */
    private String mAsyncOperation = "";

    /**
     * Set only after billing support is confirmed and cleared on disconnect or dispose; callers
     * read it once into a local rather than re-reading it.
     */
    private volatile IInAppBillingService mService;
    /**
     * Non-null from the moment binding is attempted, which makes a second startSetup throw even
     * while the first connection is still pending.
     */
    private ServiceConnection mServiceConn;

    /**
     * Purchase-flow state, set when the buy screen is launched and read by handleActivityResult to
     * match its result to this request.
     */
    private boolean mPurchasing = false;
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /** base64PublicKey: the app's license key from the Play Console (an X.509 RSA public key). */
    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context rather than the caller's activity is kept; it is what binds,
        // unbinds and supplies the package name.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = (base64PublicKey == null) ? "" : base64PublicKey;
    }

    /**
     * Binds Google Play's billing service and checks that it sells "inapp" products; the listener
     * hears the outcome on the main looper (response 3 when no billing service is installed).
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        // A setup that found no billing service returns before mServiceConn is set, so startSetup
        // may be called again in that case.
        if (mSetupDone || mServiceConn != null)
            throw new IllegalStateException("IAB helper is already set up.");

        Intent serviceIntent = new Intent(BIND_ACTION);
        serviceIntent.setPackage(VENDING_PACKAGE);
        // Checking for a service that answers the bind action first lets a device without one get
        // response 3 instead of a failed bind.
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
        if (services == null || services.isEmpty()) {
            // Posted rather than called directly, so the listener hears the failure after
            // startSetup returns, on the main looper, and not at all if the helper is disposed
            // first.
            post(new Runnable() {
                public void run() {
                    if (!mDisposed && listener != null)
                        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                                "Billing service unavailable on device."));
                }
            });
            return;
        }

        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, "Billing service disconnected.");
                // mSetupDone stays true, so later calls pass checkSetupDone and then fail with
                // -1001 when they find no service; a reconnection runs onServiceConnected and
                // checks support again.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // After dispose the listener must stay silent.
                if (mDisposed)
                    return;
                // Binder connection callbacks arrive on the main thread, so the support check and
                // the listener call run there too.
                IabResult result = checkBillingSupported(IInAppBillingService.Stub.asInterface(service));
                if (listener != null)
                    listener.onIabSetupFinished(result);
            }
        };
        // A false return means no connection will come, so the failure is posted here;
        // mServiceConn stays set, so startSetup cannot be repeated on this helper.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            post(new Runnable() {
                public void run() {
                    if (!mDisposed && listener != null)
                        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                                "Billing service could not be bound."));
                }
            });
        }
    }

    private IabResult checkBillingSupported(IInAppBillingService service) {
        // asInterface gives null for a null binder.
        if (service == null)
            return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service did not answer.");
        try {
            // Asks whether this package may use API 3 for one-time products; any non-zero code
            // goes to the listener unchanged.
            int response = service.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
            if (response != BILLING_RESPONSE_RESULT_OK)
                return new IabResult(response, "Error checking for billing v3 support.");
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
        }
        // The service and setup flag are set only on success, so a failed check leaves isValid
        // false.
        mService = service;
        mSetupDone = true;
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
    }

    /** Unbinds the service; the helper is no longer valid and no pending listener is called. */
    public void dispose() {
        // mDisposed is set before unbinding so runnables already posted see it and skip their
        // listeners.
        mSetupDone = false;
        mDisposed = true;
        if (mServiceConn != null && mContext != null) {
            try {
                // unbindService throws IllegalArgumentException for a connection that was never
                // bound, for instance after bindService returned false; that is logged and
                // ignored.
                mContext.unbindService(mServiceConn);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Billing service was not bound: " + e);
            }
        }
        mServiceConn = null;
        mService = null;
        // With the context gone, the public operations would fail on it, but checkNotDisposed
        // stops them first.
        mContext = null;
        // A buy-screen result arriving after this is ignored, because handleActivityResult checks
        // mDisposed and mPurchasing.
        mPurchasing = false;
        mPurchaseListener = null;
    }

    /** Set up and not disposed. */
    public boolean isValid() {
        return mSetupDone && !mDisposed;
    }

    /** An async operation (inventory query, purchase flow, consume) is under way. */
    public boolean isBusy() {
        return mAsyncInProgress;
    }

    public boolean isServiceConnected() {
        // Follows the live connection, which can drop after setup; isValid does not.
        return !mDisposed && mService != null;
    }

    /**
     * Starts Google Play's buy screen for an "inapp" SKU; its result must be handed to
     * handleActivityResult. A refusal by the service is reported to the listener at once.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        // Marks the helper busy before any service call; every path below that does not launch the
        // buy screen clears the flag again.
        flagStartAsync("launchPurchaseFlow");

        IabResult result;
        try {
            // Throws IabException with -1001 when the service has disconnected; it is caught
            // below.
            IInAppBillingService service = connectedService();
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCodeFromBundle(buyIntentBundle);
            // The PendingIntent is read only on OK, since a failing reply need not carry one.
            PendingIntent pendingIntent = (response == BILLING_RESPONSE_RESULT_OK)
                    ? (PendingIntent) buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT) : null;
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Unable to buy item");
            } else if (pendingIntent == null) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "No buy intent for sku " + sku);
            } else {
                // Stored before launching; if startIntentSenderForResult throws, the lines after
                // the try clear them again.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                mPurchasing = true;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                // Returns still busy: the flow ends only when handleActivityResult sees this
                // request code.
                return;
            }
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        } catch (IabException e) {
            result = e.mResult;
        }

        // Reached on every failure: purchase state and the busy flag are cleared before the
        // listener runs, so the listener may start another operation at once.
        mPurchasing = false;
        mPurchaseListener = null;
        flagEndAsync();
        if (listener != null)
            listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Handles the buy screen's result: true when requestCode is that of the purchase under way.
     * The purchase is reported only if its signature checks out against the public key.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or with no purchase under way, are left for the
        // caller to handle.
        if (mDisposed || !mPurchasing || requestCode != mRequestCode)
            return false;

        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchasing = false;
        mPurchaseListener = null;
        // Busy state ends before the listener runs, so the listener may call consumeAsync straight
        // away.
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        // Checked first, so a cancellation is reported as -1005 even when data is null.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else {
            // The returned extras carry their own response code; a missing one counts as OK in
            // getResponseCodeFromBundle.
            int response = getResponseCodeFromBundle(data.getExtras());
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Problem purchasing item.");
            } else if (purchaseData == null || dataSignature == null) {
                result = new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature");
            } else {
                try {
                    // Parsed before verification so a failed check can still name the SKU; the
                    // listener then receives the purchase together with -1003.
                    purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
                    if (verifyPurchase(mSignatureBase64, purchaseData, dataSignature))
                        result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                    else
                        result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
                } catch (JSONException e) {
                    // A parse failure reports no purchase at all.
                    purchase = null;
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }

        if (listener != null)
            listener.onIabPurchaseFinished(result, purchase);
        // True means this helper took the result, whatever its outcome.
        return true;
    }

    /**
     * Queries owned purchases and, if querySkuDetails, the details of those and of moreSkus; the
     * listener hears the result on the main looper.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        // Service and package name are copied on the calling thread; the background work uses only
        // these copies, so a later dispose that nulls mContext does not reach it.
        final IInAppBillingService service = mService;
        final String packageName = mContext.getPackageName();
        // Binder calls are synchronous, so they run on a new thread.
        runInBackground("refresh inventory", new Runnable() {
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inventory = null;
                try {
                    inventory = queryInventory(service, packageName, querySkuDetails, moreSkus);
                } catch (IabException e) {
                    result = e.mResult;
                }
                final IabResult finalResult = result;
                final Inventory finalInventory = inventory;
                post(new Runnable() {
                    public void run() {
                        // The busy flag is cleared on the main looper even after dispose, and
                        // before the listener, which may therefore start the next operation.
                        flagEndAsync();
                        if (!mDisposed && listener != null)
                            listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        });
    }

    /** Consumes an owned "inapp" purchase; the listener hears the result on the main looper. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkNotDisposed();
        checkSetupDone("consume");
        flagStartAsync("consume");
        final IInAppBillingService service = mService;
        final String packageName = mContext.getPackageName();
        runInBackground("consume", new Runnable() {
            public void run() {
                // Starts as success and is replaced by the exception's result, since consume
                // throws on every failure.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
                try {
                    consume(service, packageName, purchase);
                } catch (IabException e) {
                    result = e.mResult;
                }
                final IabResult finalResult = result;
                post(new Runnable() {
                    public void run() {
                        flagEndAsync();
                        if (!mDisposed && listener != null)
                            listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        });
    }

    /**
     * Formats a code as "code:text" for logs; e.g. -1004 gives "-1004:Send intent failed", 9 gives
     * "9:Unknown" and -1009 gives "-1009:Unknown IAB Helper Error".
     */
    public static String getResponseDesc(int code) {
        switch (code) {
            case 0: return "0:OK";
            case 1: return "1:User Canceled";
            case 2: return "2:Service Unavailable";
            case 3: return "3:Billing Unavailable";
            case 4: return "4:Item unavailable";
            case 5: return "5:Developer Error";
            case 6: return "6:Error";
            case 7: return "7:Item Already Owned";
            case 8: return "8:Item not owned";
            case IABHELPER_REMOTE_EXCEPTION: return "-1001:Remote exception";
            case IABHELPER_BAD_RESPONSE: return "-1002:Bad response received";
            case IABHELPER_VERIFICATION_FAILED: return "-1003:Signature verification failed";
            case IABHELPER_SEND_INTENT_FAILED: return "-1004:Send intent failed";
            case IABHELPER_USER_CANCELLED: return "-1005:User cancelled";
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return "-1006:Unknown purchase response";
            case IABHELPER_MISSING_TOKEN: return "-1007:Missing token";
            case IABHELPER_UNKNOWN_ERROR: return "-1008:Unknown error";
            case IABHELPER_INVALID_CONSUMPTION: return "-1010:Invalid consumption attempt";
            default: return code + (code <= -1000 ? ":Unknown IAB Helper Error" : ":Unknown");
        }
    }

    //
    // Internals
    //

    private Inventory queryInventory(IInAppBillingService service, String packageName,
                                     boolean querySkuDetails, List<String> moreSkus) throws IabException {
        // The service copy may be null after a disconnect; that is reported as -1001.
        if (service == null)
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Billing service is not connected.");
        try {
            Inventory inventory = new Inventory();
            // Owned purchases are queried first because their SKUs feed the details query.
            int response = queryPurchases(service, packageName, inventory);
            if (response != BILLING_RESPONSE_RESULT_OK)
                throw new IabException(response, "Error refreshing inventory (querying owned items).");
            if (querySkuDetails) {
                response = querySkuDetails(service, packageName, inventory, moreSkus);
                if (response != BILLING_RESPONSE_RESULT_OK)
                    throw new IabException(response, "Error refreshing inventory (querying prices of items).");
            }
            return inventory;
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
    }

    /** Adds every owned purchase whose signature checks out; -1003 if any did not. */
    private int queryPurchases(IInAppBillingService service, String packageName, Inventory inventory)
            throws RemoteException, JSONException {
        // A bad signature does not stop the scan; later purchases are still added and the failure
        // is reported at the end.
        boolean verificationFailed = false;
        String continueToken = null;
        do {
            // A null token asks for the first page; each reply's token asks for the next until an
            // empty or missing one ends the loop.
            Bundle owned = service.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCodeFromBundle(owned);
            if (response != BILLING_RESPONSE_RESULT_OK)
                return response;
            ArrayList<String> purchaseDataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // The two lists are paired by index, so lists of unequal size cannot be matched and
            // the whole reply is rejected.
            if (purchaseDataList == null || signatureList == null || purchaseDataList.size() != signatureList.size())
                return IABHELPER_BAD_RESPONSE;

            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                // Only verified purchases enter the inventory; with an empty key none do.
                if (verifyPurchase(mSignatureBase64, purchaseData, signature)) {
                    Purchase purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
                    // A missing token is only logged here; consume later refuses such a purchase
                    // with -1007.
                    if (TextUtils.isEmpty(purchase.getToken()))
                        Log.w(TAG, "Purchase of " + purchase.getSku() + " has no token.");
                    inventory.addPurchase(purchase);
                } else {
                    Log.w(TAG, "Purchase signature verification failed: " + purchaseData);
                    verificationFailed = true;
                }
            }
            continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));

        // Example: three owned purchases, one with a bad signature, give an inventory of two and
        // -1003, which queryInventory turns into an exception, so the listener receives no
        // inventory.
        return verificationFailed ? IABHELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
    }

    /** Adds the details of the owned SKUs and of moreSkus, asking at most 20 SKUs at a time. */
    private int querySkuDetails(IInAppBillingService service, String packageName, Inventory inventory,
                                List<String> moreSkus) throws RemoteException, JSONException {
        // LinkedHashSet drops SKUs named twice while keeping first-seen order; owned [a] with
        // moreSkus [b, a] gives [a, b].
        Set<String> skus = new LinkedHashSet<String>(inventory.getAllOwnedSkus());
        if (moreSkus != null)
            skus.addAll(moreSkus);
        List<String> skuList = new ArrayList<String>(skus);

        // Batches of 20 by index: 45 SKUs become requests for [0,20), [20,40) and [40,45); an
        // empty list makes no call and returns OK.
        for (int start = 0; start < skuList.size(); start += SKU_DETAILS_BATCH) {
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST,
                    new ArrayList<String>(skuList.subList(start, Math.min(start + SKU_DETAILS_BATCH, skuList.size()))));
            Bundle skuDetails = service.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, querySkus);
            int response = getResponseCodeFromBundle(skuDetails);
            if (response != BILLING_RESPONSE_RESULT_OK)
                return response;
            // Details from earlier batches stay in the inventory when a later batch fails, but
            // queryInventory discards the inventory on any non-OK code.
            ArrayList<String> details = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
            if (details == null)
                return IABHELPER_BAD_RESPONSE;
            for (String json : details)
                inventory.addSkuDetails(new SkuDetails(ITEM_TYPE_INAPP, json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    private void consume(IInAppBillingService service, String packageName, Purchase purchase) throws IabException {
        // Only one-time products can be consumed; this check runs before the token and service
        // checks, so its code wins.
        if (!ITEM_TYPE_INAPP.equals(purchase.getItemType()))
            throw new IabException(IABHELPER_INVALID_CONSUMPTION, "Items of type '" + purchase.getItemType() + "' can't be consumed.");
        String token = purchase.getToken();
        if (TextUtils.isEmpty(token))
            throw new IabException(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
        if (service == null)
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Billing service is not connected.");
        try {
            // Consumption is keyed by the purchase token.
            int response = service.consumePurchase(API_VERSION, packageName, token);
            if (response != BILLING_RESPONSE_RESULT_OK)
                throw new IabException(response, "Error consuming sku " + purchase.getSku());
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
        }
    }

    /** The bundle's RESPONSE_CODE; a bundle without one means OK, as Google Play omits it then. */
    private static int getResponseCodeFromBundle(Bundle b) {
        // A null bundle counts as a bad response.
        if (b == null)
            return IABHELPER_BAD_RESPONSE;
        Object o = b.get(RESPONSE_CODE);
        if (o == null)
            return BILLING_RESPONSE_RESULT_OK;
        if (o instanceof Integer)
            return ((Integer) o).intValue();
        // A Long code is accepted and narrowed to int.
        if (o instanceof Long)
            return (int) ((Long) o).longValue();
        Log.e(TAG, "Unexpected type for response code: " + o.getClass().getName());
        return IABHELPER_BAD_RESPONSE;
    }

    /**
     * True if signature is signedData's SHA1withRSA signature under base64PublicKey (X.509); an
     * empty or unreadable key, data or signature never verifies.
     */
    private static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Empty inputs are rejected before any crypto, so they fail without an exception.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature))
            return false;
        try {
            // Any decode, key or signature error lands in the catch and returns false, so
            // malformed input never throws to callers.
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the exact UTF-8 bytes of the JSON string as received, so the
            // string must reach here unaltered.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "Signature check failed: " + e);
            return false;
        }
    }

    private IInAppBillingService connectedService() throws IabException {
        // The volatile field is read once so the null check and the caller's use see the same
        // value.
        IInAppBillingService service = mService;
        if (service == null)
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Billing service is not connected.");
        return service;
    }

    private void checkNotDisposed() {
        if (mDisposed)
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone)
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    /** Refuses a second async operation while one is under way. */
    private synchronized void flagStartAsync(String operation) {
        // Synchronized with flagEndAsync so the check and the set cannot interleave between
        // threads.
        if (mAsyncInProgress)
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        mAsyncOperation = operation;
        mAsyncInProgress = true;
    }

    private synchronized void flagEndAsync() {
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    private void runInBackground(String operation, Runnable work) {
        // A new thread per operation, named after it.
        new Thread(work, "IabHelper " + operation).start();
    }

    private void post(Runnable r) {
        mHandler.post(r);
    }
}
