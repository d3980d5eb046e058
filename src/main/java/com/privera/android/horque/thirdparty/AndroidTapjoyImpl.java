/*
 * Connects the game's message channel to the Tapjoy SDK. OnCreate registers this object for
 * messages, picks the production or dev SDK key, builds connect flags and starts an asynchronous
 * connect. After that, RespondToMessage turns each Bundle command, named by "what" with an
 * optional "arg0", into a Tapjoy call or a placement request. Placement content is shown only when
 * Tapjoy calls onContentReady. OnCreate must run first, because every other method uses mActivity.
 */
package com.privera.android.horque.thirdparty;

import android.os.Bundle;
import android.util.Log;

import com.privera.android.horque.HorqueActivity;
import com.privera.android.horque.HorqueGameSwitches;
import com.privera.android.horque.MRBInterface;
import com.privera.android.horque.NativeBindings;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;
import com.tapjoy.TapjoyConnectFlag;

import java.util.Hashtable;

public class AndroidTapjoyImpl implements MRBInterface, TJConnectListener, TJPlacementListener
{
	private HorqueActivity mActivity = null;
	
	/**
	 * Holds the key chosen in OnCreate and passed to Tapjoy.connect.
	 */
	private String mSdkKey = "";
	/**
	 * Stays null until onConnectSuccess creates it, so offer wall requests made earlier do
	 * nothing.
	 */
	private TJPlacement mOfferWallPlacement = null;
	/**
	 * Replaced on every ShowAnnouncement call, so onContentReady matches only the latest
	 * announcement request.
	 */
	private TJPlacement mAnnouncementPlacement = null;


	public void OnCreate(HorqueActivity activity, Bundle bundle)
	{
		mActivity = activity;
		mActivity.RegisterForMRBMessages(this);
		
		// Drives both the SDK key choice and whether SDK logging is turned on.
		boolean productionBuild = !NativeBindings.IsDevServer();
		
		if (productionBuild)
		{
			mSdkKey = HorqueGameSwitches.HORQUE_TAPJOY_SDK_KEY_PROD;
		}
		else
		{
			mSdkKey = HorqueGameSwitches.HORQUE_TAPJOY_SDK_KEY_DEV;
		}
		
		Hashtable<String, Object> connectFlags = new Hashtable<>();
		// Starts from the SDK defaults so the entries added below are the only overrides.
		connectFlags.putAll(TapjoyConnectFlag.CONNECT_FLAG_DEFAULTS);
		
		if (HorqueGameSwitches.HORQUE_SKU == "amazon")
		{
			connectFlags.put("TJC_OPTION_DISABLE_ADVERTISING_ID_CHECK", "true");
		}
		
		if (!productionBuild)
		{
			connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "true");
		}
		
		// The result comes back asynchronously through onConnectSuccess or onConnectFailure on
		// this object.
		Tapjoy.connect(mActivity, mSdkKey, connectFlags, this);
	}

	public void OnDestroy()
	{
		// Stops the activity from routing messages to this instance after it is destroyed.
		mActivity.UnregisterForMRBMessages(this);
	}

	public void OnStart()
	{
		Tapjoy.onActivityStart(mActivity);
	}

	public void OnStop()
	{
		Tapjoy.onActivityStop(mActivity);
	}

	public void OnPause()
	{
	}

	public void OnResume()
	{
	}
	
	public void ShowOfferWall()
	{
		if (mOfferWallPlacement != null)
			mOfferWallPlacement.requestContent();
	}
	
	public void ShowAnnouncement(String announcementName)
	{
		Log.d("Horque", "<<< TAPJOY >>> ShowAnnouncement: " + announcementName);
		// A new placement is built per request, and this object is its listener for content
		// callbacks.
		mAnnouncementPlacement = new TJPlacement(mActivity, announcementName, this);
		mAnnouncementPlacement.requestContent();
	}
	
	@Override
	public boolean RespondToMessage(Bundle msg)
	{
		// A missing command or an unrecognized one returns false; every matched branch returns
		// true, including branches with empty bodies.
		String nativeCmd = msg.getString("what");
		if (nativeCmd == null)
		{
			return false;
		}
		
		if (nativeCmd.equals("SET_TAPJOY_USERID"))
		{
			String userID = msg.getString("arg0");
			Tapjoy.setUserID(userID);
		}
		else if (nativeCmd.equals("SHOW_TAPJOY_OFFERWALL"))
		{
			ShowOfferWall();
		}
		else if (nativeCmd.equals("SHOW_TAPJOY_ANNOUNCEMENT"))
		{
			String announcementName = msg.getString("arg0");
			ShowAnnouncement(announcementName);
		}
		else if ((HorqueGameSwitches.HORQUE_TAPJOY_ACTION == 1) && nativeCmd.equals("SHOW_TAPJOY_ACTION_COMPLETE"))
		{
			String actionID = msg.getString("arg0");
			Tapjoy.actionComplete(actionID);
		}
		else if (nativeCmd.equals("SHOW_TAPJOY_OFFERWALL_FINISHED"))
		{
			// Receives the message queued in onContentReady and relays it to native code, closing
			// the offer wall round trip.
			NativeBindings.SendNativeMessage("SHOW_TAPJOY_OFFERWALL_FINISHED");
		}
		else if (nativeCmd.equals("TAPJOY_CACHE_VIDEO") || nativeCmd.equals("TAPJOY_CACHE_ALL_VIDEOS"))
		{
		}
		else if (nativeCmd.equals("IS_TAPJOY_VIDEO_AD_AVAILABLE"))
		{
			boolean adLoaded = false;
			
			NativeBindings.PostNativeResult(adLoaded);
		}
		else if (nativeCmd.equals("SHOW_TAPJOY_VIDEO_AD"))
		{
			HorqueActivity.SendMessage("SHOW_TAPJOY_VIDEO_AD_FINISHED", 500);
		}
		else if (nativeCmd.equals("SHOW_TAPJOY_VIDEO_AD_FINISHED"))
		{
			NativeBindings.SendNativeMessage("SHOW_TAPJOY_VIDEO_AD_FINISHED");
		}
		else if (nativeCmd.equals("TAPJOY_ADD_TAG"))
		{
			String tag = msg.getString("arg0");
			
			Tapjoy.addUserTag(tag);
		}
		else if (nativeCmd.equals("TAPJOY_SET_USER_LEVEL"))
		{
			// Bundle.getInt yields 0 when "arg0" is absent or not an int.
			int userLevel = msg.getInt("arg0");
			
			Tapjoy.setUserLevel(userLevel);
		}
		else if (nativeCmd.equals("TAPJOY_GDPR_CONSENT"))
		{
			Tapjoy.setUserConsent("1");
		}
		else
		{
			return false;
		}
		
		return true;
	}
	
	//Tapjoy Callbacks
	@Override
	public void onConnectSuccess() {
		// The null check keeps a repeated connect success from replacing an existing placement.
		if (mOfferWallPlacement == null) mOfferWallPlacement = new TJPlacement(mActivity, "OfferWall", this);
	}

	@Override
	public void onConnectFailure() {

	}

	@Override
	public void	onContentReady(TJPlacement placement) {
		//Tapjoy has content ready for us to display
		if (placement == mOfferWallPlacement) {
			// Placements are matched by reference against the stored fields, so callbacks for any
			// other placement are ignored.
			placement.showContent();
			// Posts the finished message through the activity with 500, and RespondToMessage later
			// forwards it to native code.
			HorqueActivity.SendMessage("SHOW_TAPJOY_OFFERWALL_FINISHED", 500);
		} else if (placement == mAnnouncementPlacement) {
			placement.showContent();
		}
	}

	@Override
	public void onContentShow(TJPlacement placement) {

	}

	@Override
	public void onContentDismiss(TJPlacement placement) {

	}

	@Override
	public void onRequestSuccess(TJPlacement placement) {

	}

	@Override
	public void onRequestFailure(TJPlacement placement, TJError error) {

	}

	@Override
	public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {

	}

	@Override
	public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {

	}

	@Override
	public void	onClick(TJPlacement placement) {
		//Called when a placement is clicked
	}
}
