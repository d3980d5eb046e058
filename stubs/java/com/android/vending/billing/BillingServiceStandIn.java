/*
 * Stand-in for Google Play Store's in-app billing service (the one that answers the intent action
 * com.android.vending.billing.InAppBillingService.BIND in package com.android.vending). It answers
 * unpaid: "inapp" is supported, nothing is for sale (empty DETAILS_LIST), nothing is owned (empty
 * purchase lists), buy intents are refused (RESPONSE_CODE 4, item unavailable, no BUY_INTENT) and
 * consuming finds nothing (8, item not owned).
 *
 * No Play Store is installed on this machine and no manifest declares this service, so the running
 * app never finds it: IabHelper's setup then reports billing unavailable. Only a test's own call
 * registers it with Robolectric, e.g.:
 *
 *     Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
 *             .setPackage("com.android.vending");
 *     ComponentName name = new ComponentName("com.android.vending", BillingServiceStandIn.class.getName());
 *     ResolveInfo info = new ResolveInfo();
 *     info.serviceInfo = shadowOf(packageManager).addServiceIfNotPresent(name);
 *     shadowOf(packageManager).addResolveInfoForIntent(bind, info);
 *     shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind, name,
 *             Robolectric.setupService(BillingServiceStandIn.class).onBind(bind));
 */
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

public class BillingServiceStandIn extends Service {

    private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub() {
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // 3 is BILLING_UNAVAILABLE: only one-time products are sold through this service.
            return (apiVersion >= 3 && "inapp".equals(type)) ? 0 : 3;
        }

        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle result = response(0);
            result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
            return result;
        }

        // Neither sku nor type is checked: every buy request gets 4, where the Play service
        // answers an available sku with a BUY_INTENT.
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            return response(4);
        }

        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle result = response(0);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return result;
        }

        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return 8;
        }
    };

    private static Bundle response(int code) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", code);
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
