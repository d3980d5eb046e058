/*
 * Runs the in-app billing flow through engine messages sent with Horque.send and checks the engine
 * calls, ERROR log lines and toasts that result. Before starting the activity, each test chooses
 * what answers the Play Store bind intent: nothing, BillingServiceStandIn, or SellingStore, which
 * returns a buy screen. register() wires that choice into Robolectric's package manager and
 * bindService. calls(mark) and uuid(mark) read the engine calls made after a mark, and logged()
 * reads ERROR messages for a tag. One test drives IabHelper directly to show that a disposed
 * helper reports no results.
 */
package com.privera.android.horque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.BillingServiceStandIn;
import com.android.vending.billing.IInAppBillingService;
import com.privera.android.horque.iab.IabHelper;
import com.privera.android.horque.stub.Engine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * register() resolves this action, sent to the com.android.vending package, to whichever
     * binder a test supplies.
     */
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

    @After
    public void tearDown() {
        // Only one test sets devServer; clearing it here keeps a failed assertion from leaving it
        // set for later tests.
        Engine.devServer = false;
    }

    @Test
    public void withoutPlayStoreBillingIsUnavailableAndEveryRequestFails() {
        // The mark comes before start because billing setup reports its failure while the activity
        // starts.
        int mark = Horque.mark();
        Horque.start();
        // With no service answering the bind intent, setup fails and an analytics event with code
        // 3 is sent.
        assertTrue(calls(mark).contains("SendNativeMessage ANALYTIC_EVENT, iab_error, type, billing_initialization_error, code, 3"));

        mark = Horque.mark();
        Horque.send("COMMERCE_CHECK_AVAILABLE");
        assertEquals(List.of("SendNativeMessage COMMERCE_CHECK_AVAILABLE_COMPLETED, false"), calls(mark));

        mark = Horque.mark();
        // The first call returned is PostNativeResult carrying the purchase's uuid, which the
        // cancel message then repeats.
        Horque.send("COMMERCE_PURCHASE", "gems");
        String uuid = uuid(mark);
        assertEquals(List.of("PostNativeResult " + uuid,
                "SendNativeMessage ANALYTIC_EVENT, iab_error, type, purchase_bad_state",
                "SendNativeMessage COMMERCE_PURCHASE_CANCELED, " + uuid + ", true, false"), calls(mark));

        // With devServer true the bad-state complaint also shows a toast, whose text is checked
        // here.
        Engine.devServer = true;
        mark = Horque.mark();
        Horque.send("COMMERCE_PRODUCT_INFO_REQUEST", 1, "gems");
        assertEquals(List.of("SendNativeMessage ANALYTIC_EVENT, iab_error, type, product_request_bad_state"), calls(mark));
        assertEquals("In-app billing inteface in bad state.", ShadowToast.getTextOfLatestToast());
        Engine.devServer = false;

        // The log is cleared so that only the consume's error line is compared.
        ShadowLog.clear();
        mark = Horque.mark();
        Horque.send("COMMERCE_CONSUME_PURCHASE", "gems");
        assertEquals(List.of("SendNativeMessage ANALYTIC_EVENT, iab_error, type, consume_bad_state"), calls(mark));
        assertEquals(List.of("In-app billing inteface in bad state."), logged("Horque-IabHelper"));
        // Only one toast is counted across all three complaints: the one raised while devServer
        // was true.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void aProductRequestInBadStateTriesSetupAgainASecondLater() {
        Horque.start();
        // Starting schedules a setup retry a second later; idling 1000 ms lets it fail while no
        // service is registered yet.
        Horque.idleFor(1000); // the retry that follows the start fails too
        // onBind(null) returns the created service's binder, which register() hands out to bind
        // requests.
        register(Robolectric.setupService(BillingServiceStandIn.class).onBind(null));
        // Five more seconds with a service present still leave billing unavailable, so no retry
        // runs on a timer.
        Horque.idleFor(5000);
        assertAvailable(false); // nothing retries on its own

        // A product request in bad state schedules one setup retry a second later, and that retry
        // now finds the service.
        Horque.send("COMMERCE_PRODUCT_INFO_REQUEST", 1, "gems");
        Horque.idleFor(1000);
        assertAvailable(true);
    }

    @Test
    public void eachResumeTriesSetupAgainASecondLater() {
        ActivityController<HorqueActivity> controller = Horque.start();
        Horque.idleFor(1000);
        register(Robolectric.setupService(BillingServiceStandIn.class).onBind(null));
        // The resume schedules its retry exactly 1000 ms later: at 999 ms billing is still
        // unavailable, and at 1000 ms it is available.
        controller.pause().resume();
        Horque.idleFor(999);
        assertAvailable(false);
        Horque.idleFor(1);
        assertAvailable(true);
    }

    @Test
    public void withTheStandInSetupSucceedsButNothingIsSoldOrOwned() throws Exception {
        // Registering before start lets the first setup succeed, so no iab_error event is sent.
        register(Robolectric.setupService(BillingServiceStandIn.class).onBind(null));
        int mark = Horque.mark();
        Horque.start();
        assertFalse(String.join("\n", calls(mark)).contains("iab_error"));
        assertAvailable(true);

        int request = Horque.mark();
        Horque.send("COMMERCE_PRODUCT_INFO_REQUEST", 2, "gems", "coins");
        // The product info reply arrives asynchronously, so the test waits for it; it comes as a
        // bare completion message.
        Horque.await(() -> !calls(request).isEmpty());
        assertEquals(List.of("SendNativeMessage COMMERCE_PRODUCT_INFO_REQUEST_COMPLETED"), calls(request));

        mark = Horque.mark();
        // BillingServiceStandIn gives no buy screen, so the purchase is cancelled and reported
        // with code 4.
        Horque.send("COMMERCE_PURCHASE", "gems");
        String uuid = uuid(mark);
        assertEquals(List.of("PostNativeResult " + uuid,
                "SendNativeMessage COMMERCE_PURCHASE_CANCELED, " + uuid + ", true, false",
                "SendNativeMessage ANALYTIC_EVENT, iab_error, type, billing_purchasing_error, code, 4"), calls(mark));

        ShadowLog.clear();
        mark = Horque.mark();
        // A consume for a SKU that was never bought finds nothing in the consume map and is both
        // reported and logged.
        Horque.send("COMMERCE_CONSUME_PURCHASE", "gems");
        assertEquals(List.of("SendNativeMessage ANALYTIC_EVENT, iab_error, type, purchase_not_in_mPurchasesToConsume"), calls(mark));
        assertEquals(List.of("In-app billing purchase not in consume map."), logged("Horque-IabHelper"));
    }

    @Test
    public void aPurchaseWhoseSignatureDoesNotVerifyIsRefused() {
        register(new SellingStore());
        HorqueActivity activity = Horque.start().get();
        int mark = Horque.mark();
        Horque.send("COMMERCE_PURCHASE", "gems");
        String uuid = uuid(mark);
        // SellingStore returned a buy intent, so the activity launched it with request code 10001;
        // onActivityResult below answers with that same code.
        assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);

        mark = Horque.mark();
        // The data names the SKU and carries the purchase's uuid as payload, but the signature
        // does not verify, so the purchase is cancelled with code -1003.
        Intent data = new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gems\",\"developerPayload\":\"" + uuid + "\",\"purchaseToken\":\"t\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
        activity.onActivityResult(10001, Activity.RESULT_OK, data);
        Horque.idle();
        assertEquals(List.of("SendNativeMessage COMMERCE_PURCHASE_CANCELED, " + uuid + ", true, false",
                "SendNativeMessage ANALYTIC_EVENT, iab_error, type, billing_purchasing_error, code, -1003"), calls(mark));
    }

    @Test
    public void aSecondRequestWhileAPurchaseIsUnderWayIsTurnedAwayAsBusy() {
        register(new SellingStore());
        HorqueActivity activity = Horque.start().get();
        // The buy screen stays open, so the helper remains busy with this purchase.
        Horque.send("COMMERCE_PURCHASE", "gems");
        Object buyScreen = shadowOf(activity).getLastIntentSenderRequest();
        assertNotNull(buyScreen);

        ShadowLog.clear();
        int mark = Horque.mark();
        // A second purchase is cancelled at once with its last flag true, and no new buy screen is
        // requested (assertSame below).
        Horque.send("COMMERCE_PURCHASE", "coins");
        String uuid = uuid(mark);
        assertEquals(List.of("PostNativeResult " + uuid,
                "SendNativeMessage COMMERCE_PURCHASE_CANCELED, " + uuid + ", true, true"), calls(mark));
        assertSame(buyScreen, shadowOf(activity).getLastIntentSenderRequest());

        mark = Horque.mark();
        // A product request while busy sends nothing to the engine; it and the turned-away
        // purchase each log the busy error, which gives the two lines.
        Horque.send("COMMERCE_PRODUCT_INFO_REQUEST", 1, "gems");
        assertEquals(List.of(), calls(mark));
        assertEquals(List.of("In-app billing already executing async operation.",
                "In-app billing already executing async operation."), logged("Horque-IabHelper"));
    }

    @Test
    public void aDisposedHelperAnswersNothing() throws Exception {
        register(Robolectric.setupService(BillingServiceStandIn.class).onBind(null));
        Application app = RuntimeEnvironment.getApplication();
        List<Object> heard = new ArrayList<>();

        // Disposing before setup finishes means the setup result is never delivered, even after
        // idling.
        IabHelper early = new IabHelper(app, "");
        early.startSetup(heard::add);
        early.dispose();
        Horque.idle();
        assertEquals(List.of(), heard);

        IabHelper helper = new IabHelper(app, "");
        // The second helper finishes setup, so isValid is true before the query starts.
        helper.startSetup(result -> {});
        Horque.idle();
        assertTrue(helper.isValid());
        // Disposing while the query runs keeps its listener from ever being called; the wait on
        // isBusy lets the background work end first.
        helper.queryInventoryAsync(true, List.of("gems"), (result, inventory) -> heard.add(result));
        helper.dispose();
        Horque.await(() -> !helper.isBusy());
        assertEquals(List.of(), heard);
        // After dispose, starting another async query throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> helper.queryInventoryAsync(true, null, (result, inventory) -> heard.add(result)));
    }

    /** A billing service that hands back a buy screen for any SKU, as the Play Store does. */
    private static final class SellingStore extends IInAppBillingService.Stub {
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Zero for the RESPONSE_CODE-style check lets setup succeed.
            return 0;
        }

        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            return null;
        }

        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            // Robolectric records the IntentSender request instead of launching it, so the
            // intent's action only has to make the PendingIntent valid.
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("buy"), 0));
            return result;
        }

        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            return null;
        }

        public int consumePurchase(int apiVersion, String packageName, String token) {
            return 8;
        }
    }

    /** Makes a billing service answer the Play Store's bind intent, as the stand-in's comment shows. */
    private static void register(IBinder binder) {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(BIND_ACTION).setPackage("com.android.vending");
        ComponentName name = new ComponentName("com.android.vending", BillingServiceStandIn.class.getName());
        ResolveInfo info = new ResolveInfo();
        // The component must be known to the package manager before the bind intent can resolve to
        // it.
        info.serviceInfo = shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        // Any bindService call with this intent then connects to the given binder under that
        // component name.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, binder);
    }

    private static void assertAvailable(boolean available) {
        // Requires exactly one reply, whose flag equals the expected availability.
        int mark = Horque.mark();
        Horque.send("COMMERCE_CHECK_AVAILABLE");
        assertEquals(List.of("SendNativeMessage COMMERCE_CHECK_AVAILABLE_COMPLETED, " + available), calls(mark));
    }

    /** The engine's calls since mark, leaving out the complaints' dev-server question. */
    private static List<String> calls(int mark) {
        return Horque.since(mark).stream().filter(call -> !call.equals("IsDevServer")).collect(Collectors.toList());
    }

    private static String uuid(int mark) {
        return Horque.since(mark).get(0).substring("PostNativeResult ".length());
    }

    private static List<String> logged(String tag) {
        // Only ERROR-level lines are kept, so other messages under the same tag do not enter the
        // comparisons.
        return ShadowLog.getLogsForTag(tag).stream()
                .filter(log -> log.type == android.util.Log.ERROR)
                .map(log -> log.msg).collect(Collectors.toList());
    }
}
