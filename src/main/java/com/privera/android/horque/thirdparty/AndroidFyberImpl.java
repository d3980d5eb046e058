/*
 * Bridges the native game to the FairBid rewarded-video SDK through string messages. The activity
 * routes each message Bundle to RespondToMessage, whose "what" key selects an operation and whose
 * arg0 and arg1 keys carry the placement and video type. Setting a user id through Init starts the
 * SDK with the dev or prod app id and installs a listener that turns SDK events into
 * SPONSORPAY_VIDEO_* messages sent back to native code. OnCreate must run first, since Init and
 * showing an ad both use the stored activity.
 */
package com.privera.android.horque.thirdparty;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.Rewarded;
import com.fyber.fairbid.ads.rewarded.RewardedListener;
import com.fyber.fairbid.ads.rewarded.RewardedOptions;
import com.fyber.fairbid.user.UserInfo;
import com.privera.android.horque.HorqueActivity;
import com.privera.android.horque.HorqueGameSwitches;
import com.privera.android.horque.MRBInterface;
import com.privera.android.horque.NativeBindings;

import java.util.HashMap;
import java.util.Map;

public class AndroidFyberImpl implements MRBInterface {
   private HorqueActivity mActivity = null;
   /**
    * Dev and prod app ids; Init picks the dev one only when NativeBindings.IsDevServer() returns
    * true.
    */
   private String         mAppIdDev = HorqueGameSwitches.HORQUE_SPONSORPAY_APPID_DEV;
   private String         mAppIdProd = HorqueGameSwitches.HORQUE_SPONSORPAY_APPID_PROD;

   /**
    * Empty until Init receives an id; both OnResume and Init's duplicate check compare against it.
    */
   private String         mUserID = "";

   public void OnCreate(HorqueActivity activity, Bundle savedInstanceState) {
      mActivity = activity;
      mActivity.RegisterForMRBMessages(this);
   }

   /**
    * Calls Init only once a user id has been stored.
    */
   public void OnResume(){
      if (!mUserID.equals("")){
         Init(mUserID);
      }
   }

   public void OnPause(){
   }

   public void OnDestroy() {
   }

   public void Init(String userID) {
      // A repeat call with the stored id returns here without reconfiguring the SDK or replacing
      // the listener.
      if (mUserID.equals(userID)){
         return;
      }
      // Stored before the SDK calls, so if configuration throws, a later call with the same id
      // still returns at the check above.
      mUserID = userID;
      String appID = mAppIdProd;
      if (NativeBindings.IsDevServer()) {
         appID = mAppIdDev;
      }
      try {
         FairBid.configureForAppId(appID).start(mActivity);
         UserInfo.setUserId(userID);

         // Only show, show-failure, availability and completion events are forwarded to native
         // code; click, hide and request-start events are ignored.
         Rewarded.setRewardedListener(new RewardedListener() {
            @Override
            public void onShow(@NonNull String placement, @NonNull ImpressionData impressionData) {
               Log.d("Horque", "<<< FYBER >>> onShow placement: " + placement);
               NativeBindings.SendNativeMessage("SPONSORPAY_VIDEO_STARTED");
            }

            @Override
            public void onShowFailure(@NonNull String placement, @NonNull ImpressionData impressionData) {
               Log.d("Horque", "<<< FYBER >>> onShowFailure placement: " + placement);
               NativeBindings.SendNativeMessage("SPONSORPAY_VIDEO_ERROR");
            }

            @Override
            public void onAvailable(@NonNull String placement) {
               Log.d("Horque", "<<< FYBER >>> onAvailable placement: " + placement);
               NativeBindings.SendNativeMessage("SPONSORPAY_VIDEO_CACHED");
            }

            @Override
            public void onUnavailable(@NonNull String placement) {
               Log.d("Horque", "<<< FYBER >>> onUnavailable placement: " + placement);
               NativeBindings.SendNativeMessage("SPONSORPAY_VIDEO_FAILED_TO_CACHE");
            }

            @Override
            public void onClick(@NonNull String placement) {
            }

            @Override
            public void onHide(@NonNull String placement) {
            }

            @Override
            public void onRequestStart(String placement) {
            }

            @Override
            public void onCompletion(@NonNull String placement, boolean userRewarded) {
               Log.d("Horque", "<<< FYBER >>> onCompletion placement: " + placement + "userRewarded: " + userRewarded);
               NativeBindings.SendNativeMessage("SPONSORPAY_VIDEO_ENDED");
               // A completed video always sends SPONSORPAY_VIDEO_ENDED first, then FINISHED when
               // rewarded or ABORTED when not; for example userRewarded true yields ENDED followed
               // by FINISHED.
               if (userRewarded == true) {
                  NativeBindings.SendNativeMessage("SPONSORPAY_VIDEO_FINISHED");
               }
               else {
                  NativeBindings.SendNativeMessage("SPONSORPAY_VIDEO_ABORTED");
               }
            }
         });
      } catch (IllegalArgumentException exception)
      {
         Log.e("Horque", "<<< FYBER >>> " + exception.getLocalizedMessage());
      }
   }


   @Override
   public boolean RespondToMessage(Bundle bundle) {
      // Returns false when there is no "what" key or the operation is unrecognised, and true for
      // each of the five handled ones.
      String operation = bundle.getString("what");
      if (operation == null){
         return false;
      }

      boolean responded = false;

      Log.d("Horque", "<<< FYBER >>> RespondToMessage: " + operation);

      switch (operation) {
         case "SPONSORPAY_GDPR_CONSENT":
            responded = true;
            // Consent is always granted as true; no message here withdraws it.
            UserInfo.setGdprConsent(true, mActivity.getApplicationContext());
            break;
         case "SET_SPONSORPAY_USERID":
            responded = true;
            Init(bundle.getString("arg0"));
            break;
         case "SPONSORPAY_CACHE_VIDEO_AD": {
            responded = true;
            String placement = bundle.getString("arg0");
            Log.d("Horque", "<<< FYBER >>> placement is " + placement);
            // Starts loading an ad for the placement; the listener later reports
            // SPONSORPAY_VIDEO_CACHED or SPONSORPAY_VIDEO_FAILED_TO_CACHE.
            Rewarded.request(placement);
         }
         break;
         case "SPONSORPAY_IS_VIDEO_AD_AVAILABLE": {
            responded = true;
            String placement = bundle.getString("arg0");
            Log.d("Horque", "<<< FYBER >>> placement is " + placement);
            // Availability goes back synchronously as a boolean result rather than as a message.
            NativeBindings.PostNativeResult(Rewarded.isAvailable(placement));
         }
         break;
         case "SPONSORPAY_SHOW_VIDEO_AD":{
            responded = true;
            String placement = bundle.getString("arg0");
            String videoType = bundle.getString("arg1");
            Log.d("Horque", "<<< FYBER >>> placement: " + placement + ", videoType: " + videoType);


            // When no ad is ready nothing is shown and no message is sent, yet the operation still
            // counts as handled.
            if ( Rewarded.isAvailable( placement ) ) {
               Map<String, String> customParams = new HashMap<>();
               // pub0 carries the caller's video type and pub1 a fixed source label, both passed
               // through the SDK's custom parameters.
               customParams.put("pub0", videoType);
               customParams.put("pub1", "GooglePlayFairbid");
               RewardedOptions rewardedOptions = new RewardedOptions();
               rewardedOptions.setCustomParameters(customParams);
               Rewarded.show(placement, rewardedOptions , mActivity);
            }
         }
         break;
         default:
            break;
      }
      return responded;
   }
}
